/*
 * Three floats set together by set_XYZ; KGLLight uses them as a direction with w = 0.
 */
package kGLModel;

import java.io.Serializable;

//3次元の点・向き
@SuppressWarnings("serial")
public class KGLPoint implements Serializable{

	private float x, y, z;

	public void set_XYZ(float x, float y, float z){
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float X(){return this.x;}
	public float Y(){return this.y;}
	public float Z(){return this.z;}

}
