package com.jalradex.common.ngl.hardware;

public class FPGAVersion {
    public final short mHardwareRevision; // incremented for pcb, board, part #, or architectural hardware changes
    public final short mMajor; // incremented for new functions/functionality
    public final short mMinor; // incremented for bug fixes

    /**
     * Unpacks a 16-bit word: bits 15-11 are the revision, 10-6 the major and 5-0 the minor; higher
     * bits are dropped. For example, 0x0BC5 reads as 1.15.5.
     */
    public FPGAVersion(int version) {
        this.mHardwareRevision = (short) ((version & 0xF800) >> 11);
        this.mMajor = (short) ((version & 0x07C0) >>  6);
        this.mMinor = (short) (version & 0x003F);
    }

    /**
     * Major 15 and up supports 50 Hz cleaning, but 50 Hz data needs major 20, so majors 15 to 19
     * have only the former.
     */
    public boolean has50HzCleaning() {
        return mMajor >= 0xF;
    }

    public boolean has50HzData() {
        return mMajor >= 0x14;
    }

    @Override public String toString() {
        return String.format("%d.%d.%d", mHardwareRevision, mMajor, mMinor);
    }
}
