/*
 * Accumulates elapsed wall-clock milliseconds for three phases, indexed by the short constants,
 * through paired update calls. A start call records the current time, and a stop call adds the
 * time since that start to the phase's running total and clears the start. getTimeStats reports
 * the three totals on one line.
 */
package milator.network;

class DownloadTimeStats {
    public static final short DOWNLOAD_PHASE = 0; 
    public static final short POSTPROCESS_PHASE = 1; 
    public static final short WAIT_PHASE = 2; 

    long[] _startTimes;
    long[] _endTimes;
    long[] _phaseTimes;

    public DownloadTimeStats() {
        _startTimes = new long[3];
        _endTimes = new long[3];
        _phaseTimes = new long[3];
        for (int i = 0; i < 3; i++) {
            _startTimes[i] = 0;
            _endTimes[i] = 0;
            _phaseTimes[i] = 0;
        }
    }

    /**
     * phase must be 0, 1 or 2 because it indexes the three-element arrays directly; any other
     * value throws ArrayIndexOutOfBoundsException. Example: a start at 1000 ms and a stop at 1250
     * ms add 250 to that phase's total.
     */
    public void update(short phase, boolean start) {
        long startTime = _startTimes[phase];
        long endTime = _endTimes[phase];
        long phaseTime = _phaseTimes[phase];
        if (!start) {
            if (0 != endTime) {
                System.out.println("Should be an IllegalStateException");
            }
            long curr = System.currentTimeMillis();
            _phaseTimes[phase] = phaseTime + (curr - startTime);
            _startTimes[phase] = 0;
        } else {
            if (0 != startTime) {
                System.out.println("Should be an IllegalStateException");
            }
            _startTimes[phase] = System.currentTimeMillis();
            _endTimes[phase] = 0;
        }
    }

    public String getTimeStats() {
        return 
            "Download=" + _phaseTimes[DOWNLOAD_PHASE] + 
            " PostProc=" + _phaseTimes[POSTPROCESS_PHASE] + 
            " Wait=" + _phaseTimes[WAIT_PHASE];
    }
}
