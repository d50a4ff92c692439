package tordebex.gl;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.media.opengl.GL;

/**
 * A model read from a Wavefront OBJ file: its vertices ("v"), normals ("vn") and faces ("f" with
 * "v", "v//n" or "v/t/n" corners), drawn face by face.
 */
public class GLModel
{
    private ArrayList<float[]> vertices = new ArrayList<float[]>();
    private ArrayList<float[]> normals = new ArrayList<float[]>();

    /**
     * Per face the vertex indices in [0] and the normal indices in [1], both counted from 0; -1
     * marks a corner without a normal.
     */
    private ArrayList<int[][]> faces = new ArrayList<int[][]>();

    public GLModel(BufferedReader reader, GL gl) throws IOException
    {
        String line;
        while ((line = reader.readLine()) != null)
        {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("v"))
            {
                this.vertices.add(this.toFloats(parts));
            } else if (parts[0].equals("vn"))
            {
                this.normals.add(this.toFloats(parts));
            } else if (parts[0].equals("f"))
            {
                int[][] face = new int[2][parts.length - 1];
                for (int i = 1; i < parts.length; i++)
                {
                    String[] corner = parts[i].split("/");
                    face[0][i - 1] = Integer.parseInt(corner[0]) - 1;
                    face[1][i - 1] = corner.length > 2 ? Integer.parseInt(corner[2]) - 1 : -1;
                }
                this.faces.add(face);
            }
        }
    }

    private float[] toFloats(String[] parts)
    {
        return new float[] { Float.parseFloat(parts[1]), Float.parseFloat(parts[2]),
                Float.parseFloat(parts[3]) };
    }

    public void draw(GL gl)
    {
        for (int[][] face : this.faces)
        {
            gl.glBegin(GL.GL_POLYGON);
            for (int i = 0; i < face[0].length; i++)
            {
                if (face[1][i] != -1)
                {
                    float[] normal = this.normals.get(face[1][i]);
                    gl.glNormal3f(normal[0], normal[1], normal[2]);
                }
                float[] vertex = this.vertices.get(face[0][i]);
                gl.glVertex3f(vertex[0], vertex[1], vertex[2]);
            }
            gl.glEnd();
        }
    }
}
