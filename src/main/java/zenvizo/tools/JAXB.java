/*
 * Turns a schema file into generated Java beans and an XML result in three steps. generateSchema
 * converts RELAX NG (XML or compact syntax), DTD or an XML instance to XSD under the target
 * directory with the thaiopensource translator, then the subclass's generateBeans and generateXML
 * run in that order. generateSchema first asks needsClassGeneration and skips conversion when it
 * answers false. The static main parses command-line arguments and calls generate by reflection on
 * the object given to it.
 */
package zenvizo.tools;

import com.thaiopensource.relaxng.edit.SchemaCollection;
import com.thaiopensource.relaxng.input.InputFormat;
import com.thaiopensource.relaxng.input.dtd.DtdInputFormat;
import com.thaiopensource.relaxng.input.parse.compact.CompactParseInputFormat;
import com.thaiopensource.relaxng.input.parse.sax.SAXParseInputFormat;
import com.thaiopensource.relaxng.input.xml.XmlInputFormat;
import com.thaiopensource.relaxng.output.LocalOutputDirectory;
import com.thaiopensource.relaxng.output.OutputDirectory;
import com.thaiopensource.relaxng.output.OutputFormat;
import com.thaiopensource.relaxng.output.xsd.XsdOutputFormat;
import com.thaiopensource.relaxng.translate.Driver;
import com.thaiopensource.util.Localizer;
import com.thaiopensource.util.UriOrFile;
import com.thaiopensource.xml.sax.ErrorHandlerImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

public abstract class JAXB {

	private static final Localizer localizer = new Localizer(Driver.class);

	private String inputType;
	private String outputType;
  	private final ErrorHandlerImpl eh = new ErrorHandlerImpl();

	/**
	 * The XSD path, or null when needsClassGeneration declined, replaces schema before
	 * generateBeans; the class name it returns goes to generateXML, whose result is returned.
	 */
	public String generate(String schema, String target, String pkg)
	throws Exception
	{
		schema = generateSchema( schema, target, pkg );
		String mainClass = generateBeans(schema, target, pkg);
		return generateXML(target, mainClass);
	}

	public abstract String generateXML(String target, String mainClass)
	throws Exception;

	public abstract String generateBeans(String schema, String target, String pkg)
	throws Exception;


	/**
	 * Receives the schema path and the target joined with the first package segment; returning
	 * false makes generateSchema return null without converting.
	 */
	public abstract boolean needsClassGeneration(String schema, String intf);

	private static final String DEFAULT_OUTPUT_ENCODING = "UTF-8";
  	private static final int DEFAULT_LINE_LENGTH = 72;
  	private static final int DEFAULT_INDENT = 2;

	public String generateSchema(String schema, String target, String pkg)
	throws Exception
	{
		// Only the first package segment is used, under the target as given. With target "out" and
		// package "com.acme.order", intf is "out/com"; with target "." it is "./com".
		String pkgDir = pkg;
		int point = pkgDir.indexOf(".");
		if( point > 0 ) pkgDir = pkgDir.substring(0,point);

		String intf = pkgDir.replace('.', File.separatorChar);
		intf = target+File.separator+intf;
		if( ! needsClassGeneration( schema, intf ) ) {
			return null;
		}

		// The text after the last dot selects the input reader, compared ignoring case; "xsd"
		// needs no conversion, so the path is returned unchanged.
		int dot = schema.lastIndexOf(".");
		String inputType = schema.substring(dot+1);
		String schemaName = schema.substring(0,dot);
		// Directory and extension are dropped, so "schemas/order.rnc" with target "out" is written
		// to "out/order.xsd".
		schemaName = new File(schemaName).getName();
		InputFormat inFormat = null;
		if (inputType.equalsIgnoreCase("rng")) {
			inFormat = new SAXParseInputFormat();
		} else if (inputType.equalsIgnoreCase("rnc")) {
			inFormat = new CompactParseInputFormat();
		} else if (inputType.equalsIgnoreCase("dtd")) {
			inFormat = new DtdInputFormat();
		} else if (inputType.equalsIgnoreCase("xml")) {
			inFormat = new XmlInputFormat();
		} else if( inputType.equalsIgnoreCase("xsd") ) {
			return schema;
		} else {
			throw new IllegalArgumentException("Unknown extension " + inputType);
		}
		OutputFormat of = new XsdOutputFormat();
		String[] inputParamArray = new String[0];
		String[] outputParamArray = new String[0];
		// No input options are passed; parse problems go to the shared ErrorHandlerImpl.
		SchemaCollection sc = inFormat.load(UriOrFile.toUri(schema),
										  new String[0],
										  "xsd",
										  eh, null
										  );
		String xsdFile = target+File.separator+schemaName+".xsd";
		OutputDirectory od = new LocalOutputDirectory(sc.getMainUri(),
												new File(xsdFile),
												"xsd",
												DEFAULT_OUTPUT_ENCODING,
												DEFAULT_LINE_LENGTH,
												DEFAULT_INDENT
												);
		// Writes the XSD in UTF-8 with 72-character lines and a 2-space indent, from the constants
		// above.
		of.output(sc, od, outputParamArray, inputType.toLowerCase(), eh);
		return xsdFile;
	}

	/**
	 * Gives a sample value for a property type: "-" for String and '-' for char, zero for the
	 * number types, true for boolean, the current time for Date and Calendar, and an empty string
	 * for any other class. Primitive and wrapper classes are handled alike.
	 */
	Object getDummyValue(Class cl)
	{
		if( String.class.equals(cl) )
			return "-";
		else if( BigInteger.class.equals(cl) )
			return BigInteger.ZERO;
		else if( BigDecimal.class.equals(cl) )
			return new BigDecimal(0);
		else if( Byte.class.equals(cl) || byte.class.equals(cl) )
			return new Byte((byte)0);
		else if( Character.class.equals(cl) || char.class.equals(cl) )
			return new Character('-');
		else if( Short.class.equals(cl) || short.class.equals(cl) )
			return new Short((short)0);
		else if( Integer.class.equals(cl) || int.class.equals(cl) )
			return new Integer(0);
		else if( Long.class.equals(cl) || long.class.equals(cl) )
			return new Long(0);
		else if( Float.class.equals(cl) || float.class.equals(cl) )
			return new Float(0f);
		else if( Double.class.equals(cl) || double.class.equals(cl) )
			return new Double(0d);
		else if( Boolean.class.equals(cl) || boolean.class.equals(cl) )
			return new Boolean(true);
		else if( Date.class.equals(cl) )
			return new Date();
		else if( Calendar.class.equals(cl) ) {
			return Calendar.getInstance();
		} else
			return "";
	}

	public static String main(String[] args, Object generator)
	throws Exception
	{
		String schema     = null;
		String target     = ".";
		String pkg        = null;


		// Case 3 falls through to case 2, so giving a package also sets the target; one argument
		// keeps target ".", and zero or more than three are refused.
		switch( args.length ) {
			case 0:
				throw new IllegalArgumentException("No input schema");
			case 1:
				break;
			case 3:
				pkg = args[2];
			case 2:
				target = args[1];
				break;
			default:
				throw new IllegalArgumentException("Syntax file [target] [package]");
		}
		File file = new File(args[0]);
		// Without a package argument the package is the file name up to its first dot:
		// "order.v2.rnc" gives "order".
		if( pkg == null ) {
			pkg = file.getName();
			int dot = pkg.indexOf(".");
			if( dot > 0 ) pkg = pkg.substring(0,dot);
		}

		Class pars[] = { String.class, String.class, String.class };
		// The generator object needs a public generate(String, String, String), such as the one in
		// this class; an exception thrown inside it reaches the caller wrapped in
		// InvocationTargetException.
		Method generate = generator.getClass().getMethod("generate", pars);
		Object pv[] = new Object[3];
		pv[0] = args[0];
		pv[1] = target;
		pv[2] = pkg;
		return (String)generate.invoke(generator, pv);
	}
}
