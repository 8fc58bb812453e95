/*
 * Bundles a GL light number with a direction and a diffuse colour, and is serializable with the
 * settings. enable sends both to OpenGL and switches the light on.
 */
package kGLModel;

import java.io.Serializable;

import com.jogamp.opengl.GL2;

//光源(GL_LIGHT0など)。マーカーの座標系(X:右,Y:奥,Z:上)での平行光源
@SuppressWarnings("serial")
public class KGLLight implements Serializable{

	public int light; //光源の番号(GL2.GL_LIGHT0など)
	public KGLPoint pos = new KGLPoint(); //光源の向き
	public KGLColor dif = new KGLColor(); //拡散光の色

	public KGLLight(int light, float x, float y, float z, float r, float g, float b){
		this.light = light;
		this.pos.set_XYZ(x, y, z);
		this.dif.set_COLOR(r, g, b);
	}

	//現在のモデルビュー行列の座標系に光源を置く
	public void enable(GL2 gl){
		// w = 0 makes the light directional, and its direction is transformed by the model-view
		// matrix current at this call, so callers load the marker matrix first.
		gl.glLightfv(this.light, GL2.GL_POSITION, new float[]{this.pos.X(), this.pos.Y(), this.pos.Z(), 0.0f}, 0);
		gl.glLightfv(this.light, GL2.GL_DIFFUSE, new float[]{this.dif.R(), this.dif.G(), this.dif.B(), 1.0f}, 0);
		gl.glEnable(this.light);
	}

}
