package zenvizo.tools;

import org.apache.axis.wsdl.Java2WSDL;

/**
 * Axis Java2WSDL run in this JVM: run returns 0 once the WSDL is written and throws on a failure.
 */
public class AxisJava2WSDL extends Java2WSDL {

	public int run(String[] args) {
		int ret=super.run(args);
		if (ret!=0)
			throw new IllegalStateException("Java2WSDL failed ("+String.join(" ",args)+")");
		return ret;
	}
}
