package com.jalradex.common.math;

import com.jalradex.common.DoubleArrayAllocator;
import com.jalradex.common.Global;

import java.util.Arrays;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.util.CombinatoricsUtils;

/**
 * Savitzky-Golay FIR filter: a fixed coefficient row is applied around each sample, and every
 * weighted sum is multiplied by the normalization factor.
 */
public class SGolayFilter
{
    private double[] mCoefficients;
    private double mNormalization;

    public static SGolayFilter createFilter(int windowSize, int degree, int derivative, double stepSize) {
        double[] coeff = getSGCoefficents(windowSize, degree, derivative);
        // Row k holds the x^k coefficient, so the k-th derivative takes k! too, and the result is
        // scaled from per sample to per unit of x. A stepSize of 0.5 gives 2.0 with derivative 1
        // and 8.0 with derivative 2; derivative 0 always gives 1.0.
        return new SGolayFilter(coeff, CombinatoricsUtils.factorialDouble(derivative)/Math.pow(stepSize,derivative));
    }

    /**
     * Computes Savitzky-Golay coefficents for the given parameters.
     *
     * @param windowSize length of FIR filter - must be odd
     * @param degree the degree of the polynomial to fit
     * @param derivative the order of the derivative to compute (must be <= degree), 0 = smoothing only
     * @return corresponding coefficients for the SG filter
     */
    public static double[] getSGCoefficents(int windowSize, int degree, int derivative)
    {
        // args check
        if(windowSize < 3) {
            throw new IllegalArgumentException("window size must be >= 3");
        }

        if(windowSize % 2 != 1) {
            throw new IllegalArgumentException("window size must be odd");
        }

        if(degree < 2) {
            throw new IllegalArgumentException("degree must be >= 2");
        }

        if(derivative < 0) {
            throw new IllegalArgumentException("derivative must be >= 0");
        }

        if(windowSize <= degree) {
            throw new IllegalArgumentException("windowSize must be > degree");
        }

        // Vandermonde matrix of the sample offsets centred on the window
        RealMatrix A = MatrixUtils.createRealMatrix(windowSize, degree+1); //input
        for (int i = 0; i < windowSize; i++) {
            for (int j = 0; j < degree + 1; j++) {
                // Integer offsets centred on the middle sample, so windowSize 5 gives rows for
                // -2..2. Math.pow(0, 0) is 1, so column 0 is all ones.
                A.setEntry(i, j, Math.pow(i-(windowSize-1)/2 , j));
            }
        }

        RealMatrix A_t = A.transpose();

        //X = inv(a'*a)
        RealMatrix B = A_t.multiply(A);
        // Least-squares fit: the rows of inv(A'A)A' map the window samples to the fitted
        // polynomial coefficients at the centre sample. getInverse throws if A'A is singular.
        LUDecomposition decomposition = new LUDecomposition(B);
        RealMatrix X = decomposition.getSolver().getInverse();

        RealMatrix result = X.multiply(A_t);
        // Row k gives the x^k coefficient. A derivative above degree is out of range, and getRow
        // throws.
        return result.getRow(derivative);
    }

    public SGolayFilter(double[] coeff, double normalization) {
        mCoefficients = coeff;
        mNormalization = normalization;
    }

    public void filter(double[] data) {
        filter(data, 0, data.length, mCoefficients, mNormalization);
    }

    public void filter(double[] data, int offset, int size) {
        filter(data, offset, size, mCoefficients, mNormalization);
    }

    /**
     * Filters data[offset, offset+size) in place. coeff is assumed to have odd length. The first
     * and last half samples become 0, and if size is below coeff.length every sample becomes 0.
     */
    public static void filter(double[] data, int offset, int size, double[] coeff, double normalization)
    {
        DoubleArrayAllocator allocator = Global.ALLOCATOR;

        int half = (coeff.length - 1) / 2;
        double[] tmp = allocator.alloc(size);
        // The loop never writes the edge slots, so they must be cleared here.
        Arrays.fill(tmp, 0, size, 0);

        for (int i = half; i < size - half; i++) {
            double sum = 0;
            for (int j = 0; j < coeff.length; j++) {
                int q = i - half + j;
                sum += data[offset + q] * coeff[j];
            }
            tmp[i] = normalization * sum;
        }

        // Results go to a scratch buffer and are copied back only after the whole pass, so every
        // sum reads unfiltered input.
        System.arraycopy(tmp, 0, data, offset, size);
        allocator.free(tmp);

    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal filters get equal hashes.
        int hash = Arrays.hashCode(mCoefficients);
        hash ^= (int)Double.doubleToLongBits(mNormalization);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        if(obj.getClass() != this.getClass()) return false;
        SGolayFilter other = (SGolayFilter) obj;
        return Arrays.equals(mCoefficients, other.mCoefficients) && mNormalization == other.mNormalization;
    }
}
