package zenvizo.tools;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

public class PDFForm {
	/**
	 * Lists each form field of the PDF at args[0], which must be given, on standard error. For
	 * each widget it shows the field's value (V).
	 */
	public static void main(String[] args) throws Exception {
		PdfReader reader = new PdfReader(args[0]);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(reader, baos);
		AcroFields form = stamper.getAcroFields();
        Iterator it=form.getFields().keySet().iterator();
        while(it.hasNext()) {
            Object key=it.next();
            AcroFields.Item item=(AcroFields.Item)form.getFields().get(key);
            System.err.println("key="+key);
            for(int i=0;i<item.values.size();i++) {
                System.err.print("value["+i+"]=");
                PdfDictionary dic=(PdfDictionary)item.values.get(i);
                // Prints null when the field has no value; a string value as Unicode text.
                Object v=dic.get(PdfName.V);
                System.err.println(v instanceof PdfString ? ((PdfString)v).toUnicodeString() : v);
            }
        }
	}
}
