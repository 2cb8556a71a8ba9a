/*
 * Cubic ease-out, end*((time/duration-1)^3+1)+start: time 0 gives start, time equal to duration
 * gives start+end, and half the duration gives start+0.875*end.
 */
package zenvara.PicArts;

public class Cubic {

	public static float easeOut(float time, float start, float end, float duration) 
	{
		return end * ((time = time / duration - 1) * time * time + 1) + start;
	}

}
