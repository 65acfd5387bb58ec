package zenvizo.tools;

/**
 * A bean holding the return value and the out values of the holder arguments of a web service call
 * (the generated *Bean classes of WebsvcsCliGen).
 */
public interface AxisMultipartBean {
	/** Fills the bean from the returned value and the arguments, whose holders are the last ones */
	void fill(Object ret, Object[] args);
}
