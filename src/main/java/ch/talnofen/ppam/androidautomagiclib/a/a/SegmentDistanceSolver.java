/*
 * Finds the closest points of two 3D segments by minimizing Q(s, t) = |A(s) - B(t)|² over the unit
 * square, where A(s) = originA + s·dirA and B(t) likewise. computeDistance builds Q's coefficients
 * and solves the unclamped minimum. The region of the (s, t) plane that minimum falls in then
 * picks which square edge or corner holds the constrained minimum. Near-parallel directions take a
 * separate branch. CapsuleCollision compares the squared result with a squared radius.
 */
package ch.talnofen.ppam.androidautomagiclib.a.a;

import ch.talnofen.ppam.androidautomagiclib.a.Segment3D;
import ch.talnofen.ppam.androidautomagiclib.a.Vector3;

public final class SegmentDistanceSolver {

    /**
     * Reused by every call to hold originA - originB without allocating; being static, all calls
     * share this one instance.
     */
    private static Vector3 scratch = new Vector3();

    /**
     * Returns the squared distance between two segments (origin + t * direction, t in [0, 1]).
     * The segment parameters of the closest points are written to sOut and tOut, but only
     * into those holders that still contain 0.
     */
    public static double computeDistance(Segment3D segA, Segment3D segB, Scalar sOut, Scalar tOut) {
        // kDiff is scratch itself, because subtract changes and returns its receiver; segA's
        // origin is left unchanged.
        scratch.copyFrom(segA.getOrigin());
        Vector3 kDiff = scratch.subtract(segB.getOrigin());
        // Expanding Q gives a00 s² + 2 a01 s t + a11 t² + 2 b0 s + 2 b1 t + c with these
        // coefficients; fB1 is computed later, only in the branches that use it.
        double fA00 = segA.getDirection().lengthSquared();
        double fA01 = -segA.getDirection().dot(segB.getDirection());
        double fA11 = segB.getDirection().lengthSquared();
        double fB0 = kDiff.dot(segA.getDirection());
        double fC = kDiff.lengthSquared();
        // a00 a11 - a01² is never negative in exact arithmetic (Cauchy–Schwarz), and abs absorbs
        // rounding. Unit perpendicular directions give 1 and parallel ones give 0.
        double fDet = StrictMath.abs(fA00 * fA11 - fA01 * fA01);
        double fB1, fS, fT, fSqrDist, fTmp;

        if (fDet >= 1e-05) {
            // line segments are not parallel
            fB1 = -kDiff.dot(segB.getDirection());
            // Setting grad Q = 0 gives s = fS / det and t = fT / det. Keeping the numerators
            // undivided lets s in [0, 1] be tested as 0 ≤ fS ≤ fDet. Example: A from (0,0,0) along
            // (1,0,0) and B from (0.5,1,-0.5) along (0,0,1) give a00 = a11 = 1, a01 = 0, b0 = b1 =
            // -0.5, c = 1.5 and fS = fT = 0.5, which is region 0.
            fS = fA01 * fB1 - fA11 * fB0;
            fT = fA01 * fB0 - fA00 * fB1;

            if (fS >= 0.0) {
                if (fS <= fDet) {
                    if (fT >= 0.0) {
                        if (fT <= fDet)  // region 0 (interior)
                        {
                            // minimum at two interior points of 3D lines
                            double fInvDet = 1.0 / fDet;
                            fS *= fInvDet;
                            fT *= fInvDet;
                            // This is Q(s, t) regrouped; the example gives 0.5·(-0.5) + 0.5·(-0.5)
                            // + 1.5 = 1, the squared gap between (0.5,0,0) and (0.5,1,0).
                            fSqrDist = fS * (fA00 * fS + fA01 * fT + 2.0 * fB0) +
                                    fT * (fA01 * fS + fA11 * fT + 2.0 * fB1) +
                                    fC;
                        } else  // region 3 (side)
                        {
                            // On edge t = 1, Q(s, 1) = a00 s² + 2 fTmp s + a11 + 2 b1 + c,
                            // minimized at s = -fTmp / a00 and clamped to [0, 1]; the interior
                            // value reduces to fTmp·s plus the constant. Example: B's origin at
                            // (0.5,1,-2) gives fT = 2 > det, fTmp = -0.5, s = 0.5 and Q = 2, the
                            // gap between (0.5,0,0) and (0.5,1,-1).
                            fT = 1.0;
                            fTmp = fA01 + fB0;
                            if (fTmp >= 0.0) {
                                fS = 0.0;
                                fSqrDist = fA11 + 2.0 * fB1 + fC;
                            } else if (-fTmp >= fA00) {
                                fS = 1.0;
                                fSqrDist = fA00 + fA11 + fC + 2.0 * (fTmp + fB1);
                            } else {
                                fS = -fTmp / fA00;
                                fSqrDist = fTmp * fS + fA11 + 2.0 * fB1 + fC;
                            }
                        }
                    } else  // region 7 (side)
                    {
                        // On edge t = 0, Q(s, 0) = a00 s² + 2 b0 s + c, minimized at s = -b0 / a00
                        // and clamped.
                        fT = 0.0;
                        if (fB0 >= 0.0) {
                            fS = 0.0;
                            fSqrDist = fC;
                        } else if (-fB0 >= fA00) {
                            fS = 1.0;
                            fSqrDist = fA00 + 2.0 * fB0 + fC;
                        } else {
                            fS = -fB0 / fA00;
                            fSqrDist = fB0 * fS + fC;
                        }
                    }
                } else {
                    if (fT >= 0.0) {
                        if (fT <= fDet)  // region 1 (side)
                        {
                            // On edge s = 1, Q(1, t) = a11 t² + 2 fTmp t + a00 + 2 b0 + c,
                            // minimized at t = -fTmp / a11 and clamped.
                            fS = 1.0;
                            fTmp = fA01 + fB1;
                            if (fTmp >= 0.0) {
                                fT = 0.0;
                                fSqrDist = fA00 + 2.0 * fB0 + fC;
                            } else if (-fTmp >= fA11) {
                                fT = 1.0;
                                fSqrDist = fA00 + fA11 + fC + 2.0 * (fTmp + fB0);
                            } else {
                                fT = -fTmp / fA11;
                                fSqrDist = fTmp * fT + fA00 + 2.0 * fB0 + fC;
                            }
                        } else  // region 2 (corner)
                        {
                            // If edge t = 1 has its minimizer at s ≤ 1, that edge holds the
                            // minimum and s needs clamping only at 0; otherwise edge s = 1 is
                            // searched.
                            fTmp = fA01 + fB0;
                            if (-fTmp <= fA00) {
                                fT = 1.0;
                                if (fTmp >= 0.0) {
                                    fS = 0.0;
                                    fSqrDist = fA11 + 2.0 * fB1 + fC;
                                } else {
                                    fS = -fTmp / fA00;
                                    fSqrDist = fTmp * fS + fA11 + 2.0 * fB1 + fC;
                                }
                            } else {
                                fS = 1.0;
                                fTmp = fA01 + fB1;
                                if (fTmp >= 0.0) {
                                    fT = 0.0;
                                    fSqrDist = fA00 + 2.0 * fB0 + fC;
                                } else if (-fTmp >= fA11) {
                                    fT = 1.0;
                                    fSqrDist = fA00 + fA11 + fC + 2.0 * (fTmp + fB0);
                                } else {
                                    fT = -fTmp / fA11;
                                    fSqrDist = fTmp * fT + fA00 + 2.0 * fB0 + fC;
                                }
                            }
                        }
                    } else  // region 8 (corner)
                    {
                        // Edge t = 0 is used when its minimizer -b0 / a00 lies below 1; otherwise
                        // edge s = 1 is used.
                        if (-fB0 < fA00) {
                            fT = 0.0;
                            if (fB0 >= 0.0) {
                                fS = 0.0;
                                fSqrDist = fC;
                            } else {
                                fS = -fB0 / fA00;
                                fSqrDist = fB0 * fS + fC;
                            }
                        } else {
                            fS = 1.0;
                            fTmp = fA01 + fB1;
                            if (fTmp >= 0.0) {
                                fT = 0.0;
                                fSqrDist = fA00 + 2.0 * fB0 + fC;
                            } else if (-fTmp >= fA11) {
                                fT = 1.0;
                                fSqrDist = fA00 + fA11 + fC + 2.0 * (fTmp + fB0);
                            } else {
                                fT = -fTmp / fA11;
                                fSqrDist = fTmp * fT + fA00 + 2.0 * fB0 + fC;
                            }
                        }
                    }
                }
            } else {
                if (fT >= 0.0) {
                    if (fT <= fDet)  // region 5 (side)
                    {
                        // On edge s = 0, Q(0, t) = a11 t² + 2 b1 t + c, minimized at t = -b1 / a11
                        // and clamped.
                        fS = 0.0;
                        if (fB1 >= 0.0) {
                            fT = 0.0;
                            fSqrDist = fC;
                        } else if (-fB1 >= fA11) {
                            fT = 1.0;
                            fSqrDist = fA11 + 2.0 * fB1 + fC;
                        } else {
                            fT = -fB1 / fA11;
                            fSqrDist = fB1 * fT + fC;
                        }
                    } else // region 4 (corner)
                    {
                        // A negative fTmp puts edge t = 1's minimizer above s = 0, so that edge is
                        // used; otherwise edge s = 0 is used.
                        fTmp = fA01 + fB0;
                        if (fTmp < 0.0) {
                            fT = 1.0;
                            if (-fTmp >= fA00) {
                                fS = 1.0;
                                fSqrDist = fA00 + fA11 + fC + 2.0 * (fTmp + fB1);
                            } else {
                                fS = -fTmp / fA00;
                                fSqrDist = fTmp * fS + fA11 + 2.0 * fB1 + fC;
                            }
                        } else {
                            fS = 0.0;
                            if (fB1 >= 0.0) {
                                fT = 0.0;
                                fSqrDist = fC;
                            } else if (-fB1 >= fA11) {
                                fT = 1.0;
                                fSqrDist = fA11 + 2.0 * fB1 + fC;
                            } else {
                                fT = -fB1 / fA11;
                                fSqrDist = fB1 * fT + fC;
                            }
                        }
                    }
                } else  // region 6 (corner)
                {
                    // A negative b0 puts edge t = 0's minimizer above s = 0; otherwise edge s = 0
                    // is searched.
                    if (fB0 < 0.0) {
                        fT = 0.0;
                        if (-fB0 >= fA00) {
                            fS = 1.0;
                            fSqrDist = fA00 + 2.0 * fB0 + fC;
                        } else {
                            fS = -fB0 / fA00;
                            fSqrDist = fB0 * fS + fC;
                        }
                    } else {
                        fS = 0.0;
                        if (fB1 >= 0.0) {
                            fT = 0.0;
                            fSqrDist = fC;
                        } else if (-fB1 >= fA11) {
                            fT = 1.0;
                            fSqrDist = fA11 + 2.0 * fB1 + fC;
                        } else {
                            fT = -fB1 / fA11;
                            fSqrDist = fB1 * fT + fC;
                        }
                    }
                }
            }
        } else // Segments are parallel.
        {
            // Along any overlap of parallel segments the distance is constant, so one pair is
            // chosen. It first minimizes on t = 0 and moves to the other end of A only when that
            // minimizer leaves [0, 1]. fA01 > 0 means the directions have a negative dot product.
            if (fA01 > 0.0) {
                // directions point away from each other
                if (fB0 >= 0.0) {
                    fS = 0.0;
                    fT = 0.0;
                    fSqrDist = fC;
                } else if (-fB0 <= fA00) {
                    fS = -fB0 / fA00;
                    fT = 0.0;
                    fSqrDist = fB0 * fS + fC;
                } else {
                    fB1 = -kDiff.dot(segB.getDirection());
                    fS = 1.0;
                    fTmp = fA00 + fB0;
                    if (-fTmp >= fA01) {
                        fT = 1.0;
                        fSqrDist = fA00 + fA11 + fC + 2.0 * (fA01 + fB0 + fB1);
                    } else {
                        // The next line is Q(1, t); for exactly parallel directions, -(a00 + b0) /
                        // a01 equals that edge's minimizer -(a01 + b1) / a11.
                        fT = -fTmp / fA01;
                        fSqrDist = fA00 + 2.0 * fB0 + fC + fT * (fA11 * fT + 2.0 * (fA01 + fB1));
                    }
                }
            } else {
                // directions point the same way
                if (-fB0 >= fA00) {
                    fS = 1.0;
                    fT = 0.0;
                    fSqrDist = fA00 + 2.0 * fB0 + fC;
                } else if (fB0 <= 0.0) {
                    fS = -fB0 / fA00;
                    fT = 0.0;
                    fSqrDist = fB0 * fS + fC;
                } else {
                    fB1 = -kDiff.dot(segB.getDirection());
                    fS = 0.0;
                    // Here b0 > 0 puts the t = 0 minimizer below s = 0, so s is fixed at 0. This
                    // test also catches fA01 = 0, so the division below never sees zero.
                    if (fB0 >= -fA01) {
                        fT = 1.0;
                        fSqrDist = fA11 + 2.0 * fB1 + fC;
                    } else {
                        fT = -fB0 / fA01;
                        fSqrDist = fC + fT * (2.0 * fB1 + fA11 * fT);
                    }
                }
            }
        }

        // A holder is written only while it holds 0, so a reused holder keeps its first nonzero
        // result unless it is reset to 0.
        if (sOut.getValue() == 0) {
            sOut.setValue(fS);
        }
        if (tOut.getValue() == 0) {
            tOut.setValue(fT);
        }

        // Rounding in the expanded sums can leave a tiny negative value when the segments touch;
        // abs returns its magnitude.
        return StrictMath.abs(fSqrDist);

    }

}
