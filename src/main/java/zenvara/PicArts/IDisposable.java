/*
 * Declares one no-argument dispose method for implementing types to provide.
 */
package zenvara.PicArts;

public interface IDisposable {
	public void dispose();
}
