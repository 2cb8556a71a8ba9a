/*
 * Holds a title, an icon and an intent as public, unset fields.
 */
package zenvara.PicArts;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption 
{
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
