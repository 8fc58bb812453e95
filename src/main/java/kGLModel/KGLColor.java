/*
 * Three floats set together by set_COLOR; KGLLight sends them as a diffuse colour with alpha 1.
 */
package kGLModel;

import java.io.Serializable;

//RGBの色
@SuppressWarnings("serial")
public class KGLColor implements Serializable{

	private float r, g, b;

	public void set_COLOR(float r, float g, float b){
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public float R(){return this.r;}
	public float G(){return this.g;}
	public float B(){return this.b;}

}
