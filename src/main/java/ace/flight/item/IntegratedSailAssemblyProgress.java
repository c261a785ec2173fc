/*
 * Maps a sail tier to required assembly loops (16, 64, otherwise 0) and turns a sequenced-assembly
 * step into completed loops at four steps per loop, clamped to range.
 */
package ace.flight.item;

public final class IntegratedSailAssemblyProgress {
	public static int loopsForTier(int tier){ return tier==1?16:tier==2?64:0; }
	public static int completed(int step,int loops){ return Math.max(0,Math.min(loops,step/4)); }
	private IntegratedSailAssemblyProgress(){}
}
