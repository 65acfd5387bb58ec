/*
 * Builds a one-page PDF with the com.lowagie library, adding three text fields with values, one of
 * them in Cyrillic. It then checks that PDFForm.main prints each field as a key line followed by a
 * value[0] line.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

class PDFFormTest {

	@Test
	void listsFieldsWithValues(@TempDir Path dir) throws Exception {
		String pdf = dir.resolve("form.pdf").toString();
		Document doc = new Document();
		PdfWriter w = PdfWriter.getInstance(doc, new FileOutputStream(pdf));
		doc.open();
		doc.add(new Paragraph("form"));
		String[][] fields = { { "name", "Alice" }, { "city", "Lyon" }, { "town", "\u041c\u043e\u0441\u043a\u0432\u0430" } };
		for (int i = 0; i < fields.length; i++) {
			// Each field is 20 points high and sits 40 points below the one before, so the
			// rectangles never overlap: y runs from 700–720 for i = 0 down to 620–640 for i = 2.
			TextField t = new TextField(w, new Rectangle(100, 700 - 40 * i, 300, 720 - 40 * i), fields[i][0]);
			t.setText(fields[i][1]);
			w.addAnnotation(t.getTextField());
		}
		doc.close();

		String out = StdCapture.run(true, () -> PDFForm.main(new String[] { pdf }));
		assertTrue(out.contains("key=name\nvalue[0]=Alice\n"), out);
		assertTrue(out.contains("key=city\nvalue[0]=Lyon\n"), out);
		// The non-Latin value checks that text outside Latin-1 comes through to the printed output
		// unchanged.
		assertTrue(out.contains("key=town\nvalue[0]=\u041c\u043e\u0441\u043a\u0432\u0430\n"), out);
	}
}
