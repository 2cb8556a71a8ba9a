/*
 * Declares image operations implemented in the native library image, which the static block loads
 * when the class is first initialized. Most of them take a pixel int array with its cols and rows
 * plus effect settings, and return an int array. The painter and RGB pipelines are split into
 * separate calls, and only the first call takes the pixels, so the native side keeps state between
 * them; the getters that take no arguments read that state.
 */
package zenvara.PicArts;

public class NativeLib 
{
	public native int[] Blur(int[] buffer, int cols, int rows, int radius);
	public native int[] AddNoise(int[] buffer, int cols, int rows, int mount);
	public native int[] Emboss(int[] buffer, int cols, int rows, int amount);
	public native int[] OneViewtoEightView(int[] buffer, int cols, int rows, int clipRow, int clipCol);
	public native int[] OneViewtoTwoView(int[] buffer, int cols, int rows, int clipRow, int clipCol);
	public native int[] Threshold(int[] buffer, int cols, int rows, int amount);
	public native byte[] Sketch2(byte[] buffer, int cols, int rows);
	
	public native int GetOutputRowSize();
	public native int GetOutputColSize();
	public native int [] GetRGBArray();
	
	public native int [] Lomography(int[] buffer, int cols, int rows, int Amount);
	public native int [] BrightnessContrast(int[] buffer, int cols, int rows, int v1, int v2);
	public native int [] HueSaturation(int[] buffer, int cols, int rows, int v1, int v2);
	public native int [] RGBMixer(int[] buffer, int cols, int rows, int v1, int v2, int v3);
	
	public native int [] HDR(int[] buffer, int cols, int rows, int v1);
	public native int [] LocalBlur(int[] buffer, int cols, int rows, int v1, int v2, int v3);
	public native int [] Sketch(int[] buffer, int cols, int rows, int v1);
	public native int [] Sharpen(int[] buffer, int cols, int rows);
	
	//The native function will finish an Manage a Complete Painter Algorithm
    public native int PainterPreProcessing(int[] buffer, int cols, int rows, int radius, int threshold, int maxCurvy, int sigma, int basicColorSize, int strokeSize);
    /**
     * Takes no arguments, so it works on what PainterPreProcessing stored on the native side.
     */
    public native int PainterProcessing();
	public native int PainterPostProcessing();
    public native int[] GetPaintArray();
	public native int GetPaintState();
	public native int PainterTerminate();
	public native int GetProgress();
	//This function will help to call the RGB library
	public native int RGBPreprocessing(int[] buffer, int cols, int rows, int ColorBalanceRed, int ColorBalanceGreen, int ColorBalanceBlue);
	public native int RGBProcessing();
	public native int RGBPostProcessing();
	                                       
	public native int add(int x, int y);
    public native int divide(int x, int y);
    public native int mul(int x, int y);
    
    static
    {
    	// Throws UnsatisfiedLinkError if the library cannot be found, and then no native method
    	// here can run; on Android the file is libimage.so.
    	System.loadLibrary("image");
    }
}
