package galvivex.aleph.weather.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.other.UriBitmapLoader;

public class BitmapUtils {

	/** computes best sample size for the images, given target and initial sizes */
	public static int calculateInSampleSize(
			int outWidth, int outHeight, int minWidth, int minHeight) {
		int inSampleSize = 1;		
		if (outHeight > minHeight	|| outWidth > minWidth) {			
			int halfHeight = outHeight / 2;
			int halfWidth = outWidth / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > minHeight && (halfWidth / inSampleSize) > minWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	
	/**
	 * blur a bitmap using a soft
	 * gaussian-like pattern
	 * @param source source image
	 * @param blurFactor blur radius
	 * @return generated bitmap
	 */
	public static Bitmap blur (Bitmap source, int blurFactor){
		// Draws the source at alpha 180, then offset copies on a step-2 grid within the radius at
		// alpha 2*r²/(1+d²). With radius 10, offset (0,0) gets 200 and (6,8) gets 0. When
		// blurFactor is 0 or less, only the alpha-180 copy is drawn.
		Bitmap generatedBitmap = Bitmap.createBitmap(source.getWidth(),source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(generatedBitmap);
		Paint paint=new Paint();
		paint.setAlpha(180);
		canvas.drawBitmap(source, 0,0, paint);
		int maxSteps=blurFactor, radius=maxSteps; //calculate extent of blur
		for(int x=-radius;x<radius;x+=2){
			for(int y=-radius;y<radius;y+=2){
				int distance = y*y + x*x;
				int radiusSquared = radius*radius;
				if(distance <= radiusSquared){
					int alphaFactor = radiusSquared / (1 + distance); // pseudo-gaussian distribution
					paint.setAlpha(alphaFactor*2);
					canvas.drawBitmap(source, x, y, paint);
				}
			}
		}
		return generatedBitmap;
	}
	
	/**
	 * loads the background image, blurred if requested
	 * @param context context to use
	 * @param appSettings app settings
	 * @return the generated drawable
	 */
	public static BitmapDrawable loadBackground(Context context, AppSettings appSettings){
		BitmapDrawable d_bg=null;
		try {
			// Any failure here, including a null theme, is caught and falls through to the bundled
			// pattern below.
			if(appSettings.backgroundTheme.equals("CUSTOM")){
				// Only STRETCH loads at full size; other modes also get centred below.
				boolean downscale= !"STRETCH".equals(appSettings.imageMode) ;
				Bitmap pic = new UriBitmapLoader( Uri.parse(appSettings.backgroundPicturePath),
						context.getApplicationContext()).loadBitmap(downscale);
				if(appSettings.imageBlurFactor>0){
					pic=blur(pic,appSettings.imageBlurFactor);
				}
				d_bg=new BitmapDrawable(context.getResources(),pic);
				if(!"STRETCH".equals(appSettings.imageMode))
					d_bg.setGravity(17); //center
				if("PATTERN".equals(appSettings.imageMode))
					d_bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if(null==d_bg){
			BitmapFactory.Options bitmapOpts=new BitmapFactory.Options();			
			Bitmap b_bg=BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern4s, bitmapOpts);
			//resize
			b_bg= Bitmap.createScaledBitmap(
					b_bg, 
					(int)WeatherUnits.spToPixels(b_bg.getWidth(),context.getApplicationContext()),
					(int)WeatherUnits.spToPixels(b_bg.getHeight(),context.getApplicationContext()),
					true);
			d_bg=new BitmapDrawable(context.getResources(),b_bg);		
			//repeat
			d_bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		return d_bg;
		
	}
	
	/**
	 * Rotates about the bitmap centre, and restores the canvas so the rotation does not leak into
	 * later drawing.
	 */
	public static Drawable rotatedDrawable(Context ctx, final Bitmap b, final float degrees){
		Drawable rd=new BitmapDrawable(ctx.getResources(),b){
			@Override
			public void draw(Canvas canvas) {
				canvas.save();
				canvas.rotate(degrees, b.getWidth()/2, b.getHeight()/2);
				super.draw(canvas);
				canvas.restore();
			}			
		};
		return rd;
	}
}
