package libs.fftpack;

/** Class contain the real and imaginary parts of complex vector array.
 */
public class Complex1D {
	/**
	 * Entry i of x and y together form one value, so both arrays need the same length.
	 */
	public double x[], y[];
}
