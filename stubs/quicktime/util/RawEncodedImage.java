//スタンドイン: QuickTime for Java(配布されていない)の代わり。DisplayPanelが呼ぶメンバだけを持つ。
package quicktime.util;

//画素のメモリ
public class RawEncodedImage{

	private int[] data;

	public RawEncodedImage(int[] data){
		this.data = data;
	}

	public void copyToArray(int offset, int[] dstArray, int dstOffset, int length){
		System.arraycopy(this.data, offset, dstArray, dstOffset, length);
	}

	public void copyFromArray(int offset, int[] srcArray, int srcOffset, int length){
		System.arraycopy(srcArray, srcOffset, this.data, offset, length);
	}

}
