/*
 * Picks a base name for a spectrum from the ranked fingerprint matches that a
 * FingerprintBaseIdentifier returns for it. identifyBase asks the identifier for its HQI list and
 * treats the first entry as the top match. It returns that match early when it is a speciality
 * base above the HQI threshold, when it is the only match, or when the second match agrees with
 * it. Otherwise the first three matches vote, and a class name holding more than half of those
 * votes replaces the top match. Every path ends with a class name or with one of the strings
 * "null" or "undefined".
 */
package com.jalradex.common.calculation;

import com.google.common.collect.ImmutableSet;
import com.jalradex.common.algorithms.BaseIdentification;
import com.jalradex.common.algorithms.FingerprintBaseIdentifier;
import com.jalradex.common.algorithms.FingerprintHQI;
import com.jalradex.common.spectrum.Spectrum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AlloyBaseIdentifier implements BaseIdentification {

    /**
     * Built once in the static block below from a comma-separated list with each entry trimmed;
     * isSpecialtyBase matches class names against it by prefix.
     */
    private static final ImmutableSet<String> SPECIALITY_BASES;

    private static final Logger logger = LoggerFactory.getLogger(AlloyBaseIdentifier.class);

    private static final double SPECIALITY_HQI_THRESHOLD = 0.9;

    static {
        HashSet<String> baseSet= new HashSet<String>();
        String specialityBaseStr = "Ag, Cr, Hf, Mg, Mn, Mo, Nb, Pb, Re, Sn, Ta, V, W, Zn, Zr, Sb, Cd";
        for (String baseStr : specialityBaseStr.split(",")) {
            baseStr = baseStr.trim();
            baseSet.add(baseStr);
        }
        SPECIALITY_BASES = ImmutableSet.copyOf(baseSet);
    }

    private final FingerprintBaseIdentifier mFPBaseId;

    public AlloyBaseIdentifier(FingerprintBaseIdentifier fingerprintBaseId) {
        mFPBaseId = fingerprintBaseId;
    }

    /**
     * Uses a prefix match, so any class name that starts with a listed symbol, such as "Sn...",
     * counts; it returns false when no entry matches.
     */
    private static boolean isSpecialtyBase(String baseId) {

        boolean retval= false;

        for (String specialityBase : SPECIALITY_BASES) {
            if (baseId.startsWith(specialityBase)) {
                retval= true;
                break;
            }
        }

        return retval;
    }

    private static boolean isSSorNi(String base) {
        return base.startsWith("Stainless") || base.startsWith("Ni");
    }

    /**
     * Treats any two names that both start with "Stainless" or "Ni" as the same base, so a
     * stainless top match and a nickel second match count as agreement.
     */
    private static boolean areEqual(String first, String second) {

		return first.equals(second) || (isSSorNi(first) && isSSorNi(second));
    }

    @Override
    public String identifyBase(Spectrum spectrum) {

        if(mFPBaseId == null) {
        	logger.info("Grade Match Library is null. May need to calculate factory fingerprints");
            return "null";
        }

        List<FingerprintHQI.HQIResult> results = mFPBaseId.getHQI(spectrum);

        if(results.size() == 0) {
            return "undefined";
        }

        int max = Math.min(results.size(), 10);
        for(int i = 0; i < max; i++) {
            logger.info("Top step1 BaseID match {}: {}",i,results.get(i));
        }

        FingerprintHQI.HQIResult topMatch= results.get(0);

        // Checked before the agreement and vote steps, so a speciality top match above 0.9 is
        // returned and never outvoted.
        if (isSpecialtyBase(topMatch.example.getClassName()) && topMatch.hqi > SPECIALITY_HQI_THRESHOLD) {

        	return topMatch.example.getClassName();
        }

        if (results.size() < 2) {
            return topMatch.example.getClassName();
        }

        FingerprintHQI.HQIResult secondMatch= results.get(1);

		if(areEqual(topMatch.example.getClassName(), secondMatch.example.getClassName())) {
        	return topMatch.example.getClassName();
        }

		// The top two are already known to differ, so only a third match equal to the second can
		// change the answer: for [Fe, Cu, Cu], Cu gets 2 of 3 votes (0.67 > 0.5) and is returned
		// instead of Fe.
		int maxVotesRequired = 3;

        class Count {
			int mVotes=0;
		}

        HashMap<String,Count> voteMap= new HashMap<String,Count>();

        String winner= null;
        int numVotes=0;
		int total=0;

        // majority vote among the top matches
        for(int i = 0; i < Math.min(maxVotesRequired, results.size()); i++) {
	
			FingerprintHQI.HQIResult result= results.get(i);
			
			String className= result.example.getClassName();
			
			Count count= voteMap.get(className);
			
			if (count == null) {
				
				count= new Count();
				voteMap.put(className, count);
			}
			
			++count.mVotes;
				
			// The strict greater-than keeps the earlier name on a tie, and the first entry always
			// seeds the winner.
			if(winner == null || count.mVotes > numVotes) {
				
			    winner= className;
				numVotes= count.mVotes;
			}
			
			++total;
		}

		boolean isMajority= (double)numVotes/total > 0.5;

		if(isMajority) {

			return winner;
		}

		return topMatch.example.getClassName();
    }
}
