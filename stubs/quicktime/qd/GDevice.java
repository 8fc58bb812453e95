//スタンドイン: QuickTime for Java(配布されていない)の代わり。DisplayPanelが呼ぶメンバだけを持つ。
package quicktime.qd;

//グラフィックデバイス。スタンドインにはメインのデバイスしか無く、nullがそれを指す
public class GDevice{
}
