//スタンドイン: QuickTime for Java(配布されていない)の代わり。DisplayPanelが呼ぶメンバだけを持つ。
package quicktime.std;

public interface StdQTConstants{

	int seqGrabPreview = 2; //チャンネルの用途: プレビュー

}
