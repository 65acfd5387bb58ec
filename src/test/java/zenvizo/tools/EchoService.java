package zenvizo.tools;

/**
 * A plain Java service that WebsvcsTest deploys in the Axis stand-in. Axis 1.4 reads parameter names
 * from the class file and knows no invokedynamic: no string concatenation with "+" here.
 */
public class EchoService {
	public String hello(String name) {
		return "Hello ".concat(name);
	}

	public int sum(int[] v) {
		int s=0;
		for (int i=0; i<v.length; ++i)
			s+=v[i];
		return s;
	}
}
