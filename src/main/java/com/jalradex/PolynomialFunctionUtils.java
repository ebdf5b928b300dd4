package com.jalradex;

public class PolynomialFunctionUtils {

	public static String getPolynomialFormula(double[] coefficients) {
		StringBuilder s = new StringBuilder();

		// coefficients[i] is the coefficient of x^i.
		int deg = coefficients.length-1;
		
		//nothing to output
		if(deg < 0) {
			return "y = 0";
		} 
		
		//only constant
		if(deg == 0) {
			// A lone constant uses plain double formatting, not the four-decimal format.
			return "y = " + coefficients[0];
		}
		
		//terms are written from the linear one upwards, the constant comes last
		for(int i=1;i<coefficients.length;i++) {
			double val = coefficients[i];
			String strVal = getPolynomialString(val);
			
			if(s.length() == 0) {
				//the first term gets no leading plus sign
				strVal = strVal.replace("+", "");
				// A negative first term keeps its minus, as "- 2.0000".
				strVal = strVal.trim();
				s.append(strVal);
			} else {
				s.append(strVal);
			}
			// A zero coefficient adds neither a value nor an x term.
			if(val != 0) {
				s.append("x");
				if(i > 1) {
					s.append('^');
					s.append(Integer.toString(i));
				}
				s.append(" ");
			}
			
		}
		
		{
			double val = coefficients[0];
			String strVal = getPolynomialString(val);
			s.append(strVal);
		}
		
		s.insert(0, "y = ");
		return s.toString();
	}

	private static String getPolynomialString(double coeff) {
		if(coeff == 0) {
			return "";
		}
		// Terms are padded with spaces, so the output can hold double spaces.
		String c = String.format("%.4f", Math.abs(coeff));
		if(coeff < 0) {
			c = " - " + c;
		}else {
			c = " + " + c;
		}
		
		if(c.endsWith(".0")) {
			return c.substring(0,c.length() - 2);
		}
		return c;
	}
	
}
