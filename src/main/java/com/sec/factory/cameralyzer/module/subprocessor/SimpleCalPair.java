package com.sec.factory.cameralyzer.module.subprocessor;

/**
 * One 4-int record of the native need-pair query: pair, rv flag, sxsy flag and fpk value.
 */
public class SimpleCalPair {
    final int pair;
    final int rvFlag;
    final int sxsyFlag;
    final int fpk;

    SimpleCalPair(int pair, int rvFlag, int sxsyFlag, int fpk) {
        this.pair = pair;
        this.rvFlag = rvFlag;
        this.sxsyFlag = sxsyFlag;
        this.fpk = fpk;
    }

    @Override
    public String toString() {
        // Fields joined by commas in declaration order; for example pair 1, rv 0, sxsy 1 and fpk
        // 30 give "1,0,1,30".
        return pair + "," + rvFlag + "," + sxsyFlag + "," + fpk;
    }
}
