/**
 * Integer fixed-point helpers for angles in degrees, square roots, and 2- or 3-component vectors
 * held in int arrays. sin and sqrt turn their input into an index into the byte table of the same
 * name, reading entries through unsigned so they span 0 to 255, and sqrt then refines its estimate
 * with Newton steps. length and normalize shift components right by 5 so the squared sum fits in
 * an int before calling sqrt, and normalize hands the result to scale, which divides with 10 extra
 * fraction bits. The vector methods write into an array the caller passes and return that array.
 */
public final class FixedMath {
    public static final byte[] sin = {
        0, 4, 8, 13, 17, 22, 26, 31, 35, 40,
        44, 48, 53, 57, 61, 66, 70, 74, 79, 83,
        87, 91, 95, 100, 104, 108, 112, 116, 120, 124,
        -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
        -92, -89, -85, -82, -79, -75, -72, -69, -66, -63,
        -60, -58, -55, -52, -49, -47, -44, -42, -39, -37,
        -35, -33, -30, -28, -26, -24, -23, -21, -19, -18,
        -16, -14, -13, -12, -10, -9, -8, -7, -6, -5,
        -4, -4, -3, -2, -2, -1, -1, -1, -1, -1
    };
    
    public static final byte[] sqrt = {
    	0, 16, 22, 27, 32, 35, 39, 42, 45, 48,
    	50, 53, 55, 57, 59, 61, 64, 65, 67, 69,
    	71, 73, 75, 76, 78, 80, 81, 83, 84, 86,
    	87, 89, 90, 91, 93, 94, 96, 97, 98, 99,
    	101, 102, 103, 104, 106, 107, 108, 109, 110, 112,
    	113, 114, 115, 116, 117, 118, 119, 120, 121, 122,
    	123, 124, 125, 126, -128, -128, -127, -126, -125, -124,
    	-123, -122, -121, -120, -119, -118, -117, -116, -115, -114,
    	-113, -112, -112, -111, -110, -109, -108, -107, -106, -106,
    	-105, -104, -103, -102, -101, -101, -100, -99, -98, -97,
    	-96, -96, -95, -94, -93, -93, -92, -91, -90, -89,
    	-89, -88, -87, -86, -86, -85, -84, -83, -83, -82,
    	-81, -80, -80, -79, -78, -78, -77, -76, -75, -75,
    	-74, -73, -73, -72, -71, -71, -70, -69, -69, -68,
    	-67, -67, -66, -65, -64, -64, -63, -63, -62, -61,
    	-61, -60, -59, -59, -58, -57, -57, -56, -55, -55,
    	-54, -53, -53, -52, -52, -51, -50, -50, -49, -48,
    	-48, -47, -47, -46, -45, -45, -44, -44, -43, -42,
    	-42, -41, -41, -40, -39, -39, -38, -38, -37, -37,
    	-36, -35, -35, -34, -34, -33, -32, -32, -31, -31,
    	-30, -30, -29, -29, -28, -27, -27, -26, -26, -25,
    	-25, -24, -24, -23, -22, -22, -21, -21, -20, -20,
    	-19, -19, -18, -18, -17, -16, -16, -15, -15, -14,
    	-14, -13, -13, -12, -12, -11, -11, -10, -10, -9,
    	-9, -8, -8, -7, -7, -6, -6, -5, -5, -4,
    	-4, -3, -3, -2, -2, -1
    };
    
    /**
     * Folds any angle onto 0..90 by symmetry, looks up the table, restores the sign, then shifts
     * left by 2, because additive operators bind tighter than shift, so << 12 - 10 is << 2.
     * Results stay within ±1024. Trace for -270: it is negated to 270, then mirrored to 90 with
     * lowerHalf set; index 90 gives 256, the two sign flips cancel, and the result is 1024.
     */
    public static final int sin(int angle) {
        boolean negative = false;
        boolean lowerHalf = false;
        if (angle < 0) {
            negative = true;
            angle = -angle;
        } else {
            negative = false;
        }
        
        if (angle >= 360) {
            angle = angle % 360;
        }
        
        if (angle > 180) {
            angle = 360 - angle;
            lowerHalf = true;
        }
        
        if (angle > 90 && angle <= 180) {
            angle = 180 - angle;
        }
        
        int value = 0;
        // angle * 90 / 90 leaves the angle unchanged, so only 90 falls past the 90-entry table and
        // takes the else branch.
        int index = angle * 90 / 90;
        if (index < 90) {
            value = unsigned(sin[index]);
        } else {
            value = 256;
        }
        
        if (lowerHalf) {
            value *= -1;
        }
        if (negative) {
            value *= -1;
        }
        
        return value << 12 - 10;
    }
    
    public static final int cos(int angle) {
        return sin(angle + 90);
    }
    
    /**
     * Integer square root rounded down. The value < 256 path returns entry >> 4, so entries carry
     * four fraction bits. Every other branch shifts the input right by an even 2k to land inside
     * the 256-entry table, then shifts the entry by k - 4. For example, >> 24 pairs with << 8,
     * since 12 - 4 parses as 8. A negative value reaches sqrt[value] with a negative index and
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int sqrt(int value) {
        boolean exact = false;
        boolean singleStep = false;
        int root;
        
        if (value >= 65536) {
            exact = false;
            singleStep = false;
            if (value >= 16777216) {
                exact = false;
                singleStep = false;
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        root = unsigned(sqrt[value >> 24]) << 12 - 4;
                    } else {
                        root = unsigned(sqrt[value >> 22]) << 10 - 3;
                    }
                } else if (value >= 67108864) {
                    root = unsigned(sqrt[value >> 20]) << 8 - 2;
                } else {
                    root = unsigned(sqrt[value >> 18]) << 6 - 1;
                }
            } else {
                exact = false;
                singleStep = true;
                if (value >= 1048576) {
                    if (value >= 4194304) {
                        root = unsigned(sqrt[value >> 16]) << 4;
                    } else {
                        root = unsigned(sqrt[value >> 14]) << 3;
                    }
                } else if (value >= 262144) {
                    root = unsigned(sqrt[value >> 12]) << 2;
                } else {
                    root = unsigned(sqrt[value >> 10]) << 1;
                }
            }
        } else {
            exact = true;
            singleStep = false;
            if (value < 256) {
                return unsigned(sqrt[value]) >> 4;
            }
            if (value >= 4096) {
                if (value >= 16384) {
                    root = (unsigned(sqrt[value >> 8]) >> 0) + 1;
                } else {
                    root = (unsigned(sqrt[value >> 6]) >> 1) + 1;
                }
            } else if (value >= 1024) {
                root = (unsigned(sqrt[value >> 4]) >> 2) + 1;
            } else {
                root = (unsigned(sqrt[value >> 2]) >> 3) + 1;
            }
        }
        
        // Newton refinement of the table estimate for larger inputs
        if (!exact) {
            if (singleStep) {
                // Parsed as (root + 1 + value / root) >> 1, a rounded-up Newton step. Inputs of
                // 2^24 or more, whose index drops more low bits, get two steps.
                root = root + 1 + value / root >> 1;
            } else {
                root = root + 1 + value / root >> 1;
                root = root + 1 + value / root >> 1;
            }
        }
        
        // The rounded-up steps and +1 estimates may land one above the floor; this trims that case
        // so root * root does not exceed value.
        if (root * root > value) {
            root -= 1;
        }
        
        return root;
    }
    
    public static final void subtract(int[] out, int[] left, int[] right) {
        out[0] = left[0] - right[0];
        out[1] = left[1] - right[1];
    }
    
    /**
     * Uses only the first two components. Dividing each by 32 keeps x*x + y*y in int range, and
     * shifting the root back restores the scale while the low 5 bits are lost. For example, (96,
     * 128) becomes (3, 4), with squared sum 25.
     */
    public static final int length(int[] vector) {
        int x = vector[0] >> 5;
        int y = vector[1] >> 5;
        return sqrt(x * x + y * y) << 5;
    }
    
    /**
     * Reads a table byte as 0..255: -128 gives 128, -1 gives 255, and non-negative bytes pass
     * through.
     */
    public static final int unsigned(byte value) {
        return (value + 256) % 256;
    }
    
    /**
     * Clears the low 10 bits, rounding toward negative infinity to a multiple of 1024: 1500 gives
     * 1024, and -1 gives -1024.
     */
    public static final int alignTo1024(int value) {
        return value & 0xFFFFFC00; // -1024
    }
    
    public static final int[] zero(int[] vector) {
        vector[2] = 0;
        vector[1] = 0;
        vector[0] = 0;
        return vector;
    }
    
    public static final int[] set(int[] vector, int x, int y, int z) {
        vector[0] = x;
        vector[1] = y;
        vector[2] = z;
        return vector;
    }
    
    /**
     * Components are truncated to multiples of 32 before both the length and the division, so the
     * output is the direction of that truncated vector, scaled to about 1024. A zero length, as
     * when every component is in 0..31, yields (0, 0, 0) instead of a division by zero.
     */
    public static final int[] normalize(int[] out, int[] vector) {
        int length = 0;
        int[] reduced = new int[3];
        reduced[0] = vector[0] >> 5;
        reduced[1] = vector[1] >> 5;
        reduced[2] = vector[2] >> 5;
        length = sqrt(reduced[0] * reduced[0] + reduced[1] * reduced[1] + reduced[2] * reduced[2]) << 5;
        
        reduced[0] <<= 5;
        reduced[1] <<= 5;
        reduced[2] <<= 5;
        if (length != 0) {
            out = scale(out, reduced, length);
        } else {
            out = zero(out);
        }
        
        return out;
    }
    
    /**
     * Each product is shifted right by 10 to keep the 1024 scale. Every product is read before
     * out[0] is written, so out may be the same array as left or right.
     */
    public static final int[] cross(int[] out, int[] left, int[] right) {
        int yx = 0;
        int zy = left[2] * right[1] >> 10;
        int zx = left[2] * right[0] >> 10;
        int xz = left[0] * right[2] >> 10;
        int xy = left[0] * right[1] >> 10;
        yx = left[1] * right[0] >> 10;
        
        out[0] = (left[1] * right[2] >> 10) - zy;
        out[1] = zx - xz;
        out[2] = xy - yx;
        
        return out;
    }
    
    /**
     * Shifts left by 10 (12 - 2 parses as 10) before dividing, so (0, 0, 2048) with divisor 2048
     * gives (0, 0, 1024). A zero divisor throws ArithmeticException, and components beyond ±2^21
     * overflow the shift.
     */
    public static final int[] scale(int[] out, int[] vector, int divisor) {
        out[0] = (vector[0] << 12 - 2) / divisor;
        out[1] = (vector[1] << 12 - 2) / divisor;
        out[2] = (vector[2] << 12 - 2) / divisor;
        return out;
    }
}
