/*
 * Holds one frame as packed RGB bytes, with the top row first. setBuffer writes it while holding
 * this object's lock, and DisplayPanel reads it under that same lock, so a capture thread never
 * overwrites a frame mid-draw.
 */
import java.awt.image.BufferedImage;

//1フレーム分のRGB画像(上の行から、1画素3バイト)。トラッカーとglDrawPixelsにそのまま渡す
public class MyGLNyARRasterStill{

	private int width, height;
	private byte[] buffer = null;

	public MyGLNyARRasterStill(BufferedImage i_image, boolean i_is_alloc){
		this.width = i_image.getWidth();
		this.height = i_image.getHeight();
		if(i_is_alloc){ //falseのときはsetBufferで確保する
			this.buffer = new byte[this.width*this.height*3];
		}
	}

	//画像の画素をバッファへコピーする
	public synchronized void setBuffer(BufferedImage i_image){
		if(this.buffer==null){
			this.buffer = new byte[this.width*this.height*3];
		}
		int[] rgb = i_image.getRGB(0, 0, this.width, this.height, null, 0, this.width);
		for(int i=0; i<rgb.length; i++){
			this.buffer[i*3+0] = (byte)(rgb[i]>>16);
			this.buffer[i*3+1] = (byte)(rgb[i]>> 8);
			this.buffer[i*3+2] = (byte)(rgb[i]);
		}
	}

	public int getWidth(){
		return this.width;
	}

	public int getHeight(){
		return this.height;
	}

	/**
	 * Returns the internal array itself, so readers racing a capture thread must lock this object.
	 */
	public byte[] getBuffer(){
		return this.buffer;
	}

}
