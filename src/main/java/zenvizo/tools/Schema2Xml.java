/*
 * Builds a sample XML instance document for one global element of a schema and writes it as
 * <root>_sample.xml in a target directory. generate resolves the schema location and downloads
 * remote schemas. When the file is not an XSD, toXsd converts RELAX NG, compact syntax, DTD or XML
 * input into a temporary XSD. The XSD is compiled with XmlBeans and SampleXmlUtil produces the
 * instance. The result is reparsed into a DOM record so that a namespace declaration and all
 * element prefixes can be stripped, with renameNode, before it is written indented in UTF-8.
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;

import zenvizo.convert.XMLJava;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.FileContent;
import zenvizo.util.URLParser;
import zenvizo.util.URLUtility;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Schema2Xml 
{
	private static final Localizer localizer = new Localizer(Driver.class);
	private String inputType;
	private String outputType;
	/**
	 * Receives errors and warnings from schema loading and output in toXsd.
	 */
	private final ErrorHandlerImpl eh = new ErrorHandlerImpl();
	private static final String DEFAULT_OUTPUT_ENCODING = "UTF-8";
	private static final int DEFAULT_LINE_LENGTH = 72;
	private static final int DEFAULT_INDENT = 2;
	boolean debug;
	
	public void setDebug( boolean how) {
		debug = how;
	}
	public boolean getDebug() {
		return debug;
	}

	/**
	 * Returns the path of the written sample. target is created first because downloaded,
	 * converted and sample files all go there, and a null root means the first element declared in
	 * the schema is used.
	 */
	public String generate( String schema, String target, String root) 
	throws Exception {
		if ( target != null) {
			File dir = new File( target);
			dir.mkdirs();
		}
		URL url = null;
		boolean isUrl = false;
		// A file: URL is reduced to its path, and any other protocol counts as remote. If parsing
		// fails for a plain path, isUrl is still false and the string is used as a local file
		// name, while a failure after the URL was accepted is rethrown.
		try {
			URLParser up = new URLParser(schema);
			if ( "file".equals( up.getProtocol())) {
				schema = up.getFile();
			} else {
				isUrl = true;
				url = new URL( schema);
			}
		} catch( Exception x) {
			if ( isUrl) {
				throw x;
			}
		}
		if ( isUrl) {
			// The remote content is saved under target. isUrl stays true only for an .xsd, which
			// is later parsed from the URL itself; otherwise the saved copy is converted like a
			// local file.
			schema = URLUtility.SaveContent( url, target);
			if ( !schema.toLowerCase().endsWith(".xsd")) {
				isUrl = false;
			}
		}
		
		boolean remove = false;
		// remove marks the generated XSD for deletion once the sample is written.
		if ( !schema.toLowerCase().endsWith(".xsd")) {
			schema = toXsd( schema, target);
			remove = true;
		}
		
		// Through setCompileMdefNamespaces, multiple definitions of the same component are
		// tolerated in no-namespace ("##local") and in the target namespace.
		HashSet mdefNamespaces = new HashSet();
		mdefNamespaces.add("##local");
		NDList schemaDoc = (NDList)(new XMLJava()).convert( FileContent.getContent( schema));
		String ns = schemaDoc.getProperty("targetNamespace");
		if ( ns != null) {
			mdefNamespaces.add( ns);
		}
		
		if ( root == null) {
			// Only the "xsd:" and "xs:" prefixes are tried; a schema with <xs:element
			// name="order"> yields root "order", while one using another prefix needs root passed
			// in.
			NDEntry nde = schemaDoc.get( 0, "xsd:element");
			if ( nde == null) {
				nde = schemaDoc.get( 0, "xs:element");
			}
			if ( nde == null) {
				throw new IllegalArgumentException( "Root element unknown.");
			}
			root = nde.getProperty("name");
		}
		
		XmlOptions options = new XmlOptions();
		options.setCharacterEncoding("ISO-8859-1");
		// Downloading is allowed so that imports and includes with remote locations can be
		// resolved while compiling.
		options.setCompileDownloadUrls();
		options.setCompileNoAnnotations();
		options.setCompileNoPvrRule();
		options.setCompileNoUpaRule();
		options.setCompileMdefNamespaces(mdefNamespaces);

		// Compile errors are collected in this list through the error listener.
		ArrayList errors = new ArrayList();
		options.setErrorListener(errors);
		
		XmlObject[] schemas = new XmlObject[1];
		if ( debug)  {
			System.err.println( "schema " + schema + " root " + root);
		}
		if ( isUrl) {
			schemas[0] = XmlObject.Factory.parse( url, new XmlOptions().setLoadLineNumbers().setLoadMessageDigest());
		} else {
			schemas[0] = XmlObject.Factory.parse( new File(schema), new XmlOptions().setLoadLineNumbers().setLoadMessageDigest());
		}
		
        SchemaTypeSystem sts = XmlBeans.compileXsd(schemas, XmlBeans.getBuiltinTypeSystem(), options);
        if(sts == null) {
        	throw new IllegalArgumentException( "" + schema + " No Schemas to process.");
        }

        SchemaType[] globalElems = sts.documentTypes();
        SchemaType elem = null;
        // Matches on local name only, so when two global elements share a local name in different
        // namespaces, the first one returned wins.
        for(int i = 0; i < globalElems.length; i++) {
            String name = globalElems[i].getDocumentElementName().getLocalPart();
            if(root.equals(name)) {
                elem = globalElems[i];
                break;
            }
        }
        if ( elem == null) {
        	throw new IllegalArgumentException( "Could not find a global element with name \"" + root + "\"");
        }
        
		String result = SampleXmlUtil.createSampleForType(elem);
		
		// for some reason this produces function namespace definitions...

		DomMappedRecord rec = DelegateRec.createMappedRecord();
		rec.parse( result);
		Node node = DelegateRec.getRaw( rec);
		// Only the first "xmlns:" attribute on the root is removed; the break also stops the walk
		// over an attribute map that has just shrunk by one.
		NamedNodeMap attrs = node.getAttributes();
		int len = (attrs != null? attrs.getLength(): 0);
		for ( int i = 0; i < len; i++) {
			Attr at = (Attr)attrs.item( i);
			if ( at != null) {
				String attrName = at.getName();
				if ( attrName.startsWith("xmlns:")) {
					((Element)node).removeAttribute( attrName);
					break;
				}
			}
		}
		
		// for some reason this produces prefixed nodes...
		
		Document doc = (Document)node.getParentNode();
		// The record's raw node is taken as the document element, which is why its parent is cast
		// to Document.
		renameNode( doc, node);
		
		// trying to get indent to work...
		
		DomMetaDataImpl md = new DomMetaDataImpl();
		md.setProperty("indent", "true");
		rec.setMetaData( md);
		result = (String)rec.assemble();
		
		// Example: target "out" and root "order" give out/order_sample.xml, with the platform's
		// separator.
		String xmlName = target + File.separator + root + "_sample.xml";
		// written in UTF-8, the encoding that assemble() declares
		PrintWriter out = new PrintWriter( new BufferedWriter( new FileWriter( xmlName, Charset.forName( "UTF-8"))));
		out.print( result.toString());
		out.close();
		if ( debug) {
			System.err.println( "File " + xmlName);
		}
		
		// Deleted only when toXsd produced the file; a local or downloaded XSD is left in place.
		if ( remove) {
			new File(schema).delete();
		}

		return xmlName;
	}

	/**
	 * Chooses the converter by the extension after the last dot, ignoring case, and writes the XSD
	 * as target/<base name>.xsd; for "/in/books.rnc" that is target/books.xsd. An XSD input is
	 * returned as it is, and any other extension throws IllegalArgumentException.
	 */
	private String toXsd( String schema, String target)
	throws Exception {
		
		int dot = schema.lastIndexOf(".");
		String inputType = schema.substring( dot+1);
        String schemaName = schema.substring( 0, dot);
		schemaName = new File(schemaName).getName();

		InputFormat inFormat = null;
		if ( inputType.equalsIgnoreCase( "rng")) {
			inFormat = new SAXParseInputFormat() ;
		} else if ( inputType.equalsIgnoreCase( "rnc")) {
			inFormat = new CompactParseInputFormat();
		} else if ( inputType.equalsIgnoreCase( "dtd")) {
			inFormat = new DtdInputFormat();
		} else if ( inputType.equalsIgnoreCase( "xml")) {
			inFormat = new XmlInputFormat();
		} else if ( inputType.equalsIgnoreCase( "xsd")) {
			// no conversion required. src is indeed an xsd
			return schema;
		} else {
			throw new IllegalArgumentException( "Unknown extension " + inputType);
		}
		OutputFormat of = new XsdOutputFormat(); 
		
		String[] inputParamArray = new String[0];
		String[] outputParamArray = new String[0];
		
		// Loads the source schema and its referenced parts into one collection, which
		// XsdOutputFormat then writes through the output directory in UTF-8, with lines of 72
		// characters and an indent of 2.
		SchemaCollection sc = inFormat.load( UriOrFile.toUri(schema), new String[0], "xsd", eh, null);
		String xsdFile = target + File.separator + schemaName + ".xsd";
		OutputDirectory od =
		    new LocalOutputDirectory(sc.getMainUri(),
		                             new File(xsdFile),
		                             "xsd",
		                             DEFAULT_OUTPUT_ENCODING,
		                             DEFAULT_LINE_LENGTH,
		                             DEFAULT_INDENT);
		of.output(sc, od, outputParamArray, inputType.toLowerCase(), eh);
		return xsdFile;
	}

	/**
	 * Strips prefixes from the node and all its descendants by renaming each to the text after its
	 * first colon, with no namespace; "ns:item" becomes "item". A name without a colon gives index
	 * -1, so it is renamed to itself and only loses its namespace. Text, CDATA and comments are
	 * skipped, and attributes are not visited.
	 */
	private void renameNode ( Document doc, Node node)
	throws Exception {
		int type = node.getNodeType();
		if ( type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.TEXT_NODE) {
			return;
		}
		String name = node.getNodeName();
		int idx = name.indexOf( ":");
		if ( idx != 0) {
			doc.renameNode( node, null, name.substring( idx+1));
		}
		
		NodeList chl = node.getChildNodes();
		if ( chl == null) {
			return;
		}
		int nlen = chl.getLength();
		for ( int i = 0; i < nlen; i++) {
			renameNode( doc, chl.item( i));
		}

	}
	
	/**
	 * Arguments are the schema path or URL, then an optional target directory (default ".") and an
	 * optional root element name; with no arguments, reading args[0] throws.
	 */
	public static void main(String[] args) 
	throws Exception {
		Schema2Xml xsd2Xml = new Schema2Xml();
		xsd2Xml.setDebug(true);
		
		String target = ".";
		String root = null;
		
		if ( args.length > 1) {
			target = args[1];
		}
		if ( args.length > 2) {
			root = args[2];
		}
		String xml = xsd2Xml.generate( args[0], target, root);
		
		if ( !xsd2Xml.getDebug()) {
			// already printed to stderr
			System.err.println( "File " + xml);
		}
	}
}
