/*
 * Plain public fields read by DisplayPanel every frame; an empty pattPath leaves the cube without
 * a marker.
 */
import java.io.Serializable;

//キューブ1個分の設定(設定ファイルにシリアライズして保存)
@SuppressWarnings("serial")
public class Setting implements Serializable{

	public String pattPath = ""; //マーカーのパターンファイル(.patt)のパス
	public float width = 80.0f; //キューブの一辺(mm)。80でマーカーと同じ大きさ

}
