package zenvizo.tools;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.axis.utils.CLArgsParser;
import org.apache.axis.utils.CLOption;
import org.apache.axis.utils.CLOptionDescriptor;
import org.apache.axis.wsdl.WSDL2Java;
import org.apache.axis.wsdl.gen.WSDL2;

/**
 * Axis WSDL2Java run in this JVM: run returns once the sources are written and throws on a failure,
 * where Axis's own run calls System.exit.
 */
public class AxisWSDL2Java extends WSDL2Java {

	public void run(String[] args) {
		CLOptionDescriptor[] all;
		try {
			// WSDL2's own list, with WSDL2Java's added; WSDL2Java's static field of that name hides it
			Field f=WSDL2.class.getDeclaredField("options");
			f.setAccessible(true);
			all=(CLOptionDescriptor[])f.get(this);
		}
		catch (ReflectiveOperationException x) {
			throw new IllegalStateException(x);
		}
		CLArgsParser argsParser=new CLArgsParser(args,all);
		if (argsParser.getErrorString()!=null)
			throw new IllegalArgumentException("WSDL2Java: "+argsParser.getErrorString());
		List clOptions=argsParser.getArguments();
		for (int i=0; i<clOptions.size(); ++i)
			parseOption((CLOption)clOptions.get(i));
		validateOptions();
		try {
			parser.run(wsdlURI);
		}
		catch (RuntimeException x) {
			throw x;
		}
		catch (Exception x) {
			throw new IllegalStateException("WSDL2Java "+wsdlURI+": "+x,x);
		}
	}

	protected void printUsage() {
		throw new IllegalArgumentException("WSDL2Java: wrong arguments");
	}
}
