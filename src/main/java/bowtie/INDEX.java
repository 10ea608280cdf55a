/*
 * Full index variant that adds the packed BWT array to mini_INDEX's sampled arrays.
 */
package bowtie;

class INDEX  extends mini_INDEX{
    byte[] bwt;

    public INDEX(int len, int SA_interval, int FM_interval) {
        super(len, SA_interval, FM_interval);
        bwt=new byte[(int) Math.ceil((len+1)/4.0) ];
    }
    
   	@Override
   	public void clear()	{
		SA=null;
		FM=null;
		bwt=null;
	}
}
