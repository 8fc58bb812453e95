/*
 * Test helper that draws a marker into an image and writes a pattern file describing it. draw
 * paints a black square with 16 inner cells, where bit i sets cell (row i/4, column i%4). patt
 * samples the same 4×4 cells at 16×16, writing black as 0 and white as 255. It writes four
 * rotations, each with three identical colour planes, so the tracker can match the marker in any
 * orientation.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

//テスト用: マーカーを画像に描き、そのパターンファイル(.patt)を書く
//codeの16ビットが内側4x4マスの黒(1)・白(0)、黒枠の幅は一辺の1/4
public class Marker{

	public static void draw(BufferedImage img, int x, int y, int size, int code){
		Graphics g = img.getGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(x, y, size, size);
		for(int i=0; i<16; i++){
			int c = i%4, r = i/4;
			g.setColor(((code>>i)&1)==1 ? Color.BLACK : Color.WHITE);
			// Widths are differences of rounded positions, so the cells tile without gaps. For
			// example, at size 50 column 0 runs 12–18 and column 1 runs 18–25.
			g.fillRect(x+size*(2+c)/8, y+size*(2+r)/8, size*(3+c)/8-size*(2+c)/8, size*(3+r)/8-size*(2+r)/8);
		}
		g.dispose();
	}

	//16x16に標本化した模様をh回90度回したときの(r,c)の値
	private static int value(int code, int r, int c, int h){
		// Each step maps (r, c) to (15−c, r), which is one 90° turn of the 16×16 grid. Four cells
		// per sample row or column make up one code cell, so (r, c) reads bit (r/4)×4 + c/4.
		if(h>0){return value(code, 15-c, r, h-1);}
		return ((code>>((r/4)*4+c/4))&1)==1 ? 0 : 255;
	}

	public static File patt(int code) throws IOException{
		File f = File.createTempFile("marker", ".patt");
		f.deleteOnExit();
		PrintWriter pw = new PrintWriter(f);
		for(int h=0; h<4; h++){
			for(int color=0; color<3; color++){
				for(int r=0; r<16; r++){
					for(int c=0; c<16; c++){
						// Block h uses (4−h)%4 turns: 0, 3, 2 and then 1 for h = 0 to 3.
						pw.printf("%4d", value(code, r, c, (4-h)%4));
					}
					pw.println();
				}
			}
			pw.println();
		}
		pw.close();
		return f;
	}

	//例: 400x300の写真(args[0])とそのマーカーのパターン(args[1])を作る
	public static void main(String[] args) throws IOException{
		// Writes the example scene and its pattern to the two paths given as arguments.
		javax.imageio.ImageIO.write(scene(400, 300, 60, 40, 96, 0x1e37), "png", new File(args[0]));
		java.nio.file.Files.copy(patt(0x1e37).toPath(), new File(args[1]).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	//白い写真にマーカーを1つ
	public static BufferedImage scene(int w, int h, int x, int y, int size, int code){
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		// A white background lets only the marker's black pixels stand out to the tracker.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		draw(img, x, y, size, code);
		return img;
	}

}
