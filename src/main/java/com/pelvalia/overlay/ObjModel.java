/*
 * Expands a Model3D's indexed faces into flat per-corner vertex, texture-coordinate and normal
 * arrays, then draws them with OpenGL ES 1.x fixed-function lighting. Material and texture state
 * switch at each group's starting face. The constructor does the expansion once; when the model
 * has no normals, computeNormals derives smoothed ones. Textures are uploaded on the first draw
 * through the GL handle it receives, and reset makes the next draw upload them again. rayIntersect
 * hit-tests a transformed bounding box, not the triangles.
 */
package com.pelvalia.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import com.pelvalia.render.anim.ModelMatrix;
import com.pelvalia.model3d.Face;
import com.pelvalia.model3d.FrameSequence;
import com.pelvalia.model3d.IndexPair;
import com.pelvalia.model3d.Material;
import com.pelvalia.model3d.Model3D;
import com.pelvalia.model3d.Point3;
import com.pelvalia.model3d.Texture;
import com.pelvalia.model3d.Vector2;
import com.pelvalia.model3d.Vector3;
import com.pelvalia.util.BoundingBox;
import com.pelvalia.util.VectorMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a triangle mesh model with its materials and textures.
 */
public class ObjModel implements Renderable {
    private static final String TAG = ObjModel.class.getSimpleName();

    /**
     * Three floats per face corner, nine per face, in face order; draw reads it as a triangle
     * list, so corner k of face i starts at float 9*i+3*k.
     */
    private FloatBuffer vertexBuffer;
    
    /**
     * Stays null when the model has no texture coordinates, and then draw enables no
     * texture-coordinate array; otherwise it holds two floats per face corner.
     */
    private FloatBuffer texCoordBuffer;
    /**
     * Filled from the model's normals, or by computeNormals when the model has none, so it is
     * non-null once the constructor finishes.
     */
    private FloatBuffer normalBuffer;
    /**
     * Holds the number of faces; every buffer size and draw count multiplies it by the three
     * corners per face.
     */
    private int vertexCount;
    
    private Material[] materials;
    /**
     * Taken from the model's edges field. Each entry's faceOffset marks the face where its
     * materialIndex takes over. A group draws faces only when its offset lies beyond the previous
     * one.
     */
    private IndexPair[] groups;
    
    /**
     * Local-space bounding box copied from the model; only rayIntersect reads these.
     */
    float boundsMin[] = new float[3];
    float boundsMax[] = new float[3];
    
    // textures
    private boolean texturesLoaded = false;
    /**
     * GL texture names, one slot per plain texture and one per frame of each frame sequence; a
     * material's index field points at its first slot.
     */
    private int[] textureIds;
    
    /**
     * Written back after each draw so later drawing does not inherit the last group's material;
     * the values match the fixed-function default material.
     */
    private float[] defaultAmbient = new float[] {0.2f,0.2f,0.2f,1};
    private float[] defaultDiffuse = new float[] {0.8f,0.8f,0.8f,1};
    private float[] defaultSpecular = new float[] {0,0,0,1};
    private float defaultShininess = 0;
    
    public ObjModel(Model3D object) {
        boundsMin[0] = object.boundsMin.x;
        boundsMin[1] = object.boundsMin.y;
        boundsMin[2] = object.boundsMin.z;
        boundsMax[0] = object.boundsMax.x;
        boundsMax[1] = object.boundsMax.y;
        boundsMax[2] = object.boundsMax.z;
        
        vertexCount = object.faces.length;
        materials = object.materials;
        groups = object.edges;
        
        // The GL pointer calls read from direct, native-order storage. A face takes 36 bytes, so
        // 100 faces take 3600 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCount*3*3*4); // 3 per face * 3 floats per vertex * 4 bytes per float
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        
        // A null texture-coordinate buffer later tells draw to skip that array.
        if (object.texCoords != null && object.texCoords.length > 0) {
            byteBuffer = ByteBuffer.allocateDirect(vertexCount*2*3*4); // 3 per face * 2 floats per texCoord * 4 bytes per float
            byteBuffer.order(ByteOrder.nativeOrder());
            texCoordBuffer = byteBuffer.asFloatBuffer();
        }

        if (object.normals != null && object.normals.length > 0) {
            byteBuffer = ByteBuffer.allocateDirect(vertexCount*3*3*4); // 3 per face * 3 floats per normal * 4 bytes per float
            byteBuffer.order(ByteOrder.nativeOrder());
            normalBuffer = byteBuffer.asFloatBuffer();
        }

        Face face;
        Point3 v;
        Vector2 t;
        Point3 n;
        // Face indices are 1-based, hence the -1 on every lookup. A texture or normal index of 0
        // or less marks a corner without one, which gets zeros so the buffers stay aligned with
        // vertexBuffer.
        for (int i = 0; i < object.faces.length; i++) {
            face = object.faces[i];
            for (int c = 0; c < 3; c++) {
                v = object.vertices[face.vertexIndices[c]-1];
                vertexBuffer.put(v.x);
                vertexBuffer.put(v.y);
                vertexBuffer.put(v.z);
                
                if (texCoordBuffer != null) {
                    if (face.texIndices[c] > 0) {
                        t = object.texCoords[face.texIndices[c]-1];
                        texCoordBuffer.put(t.u);
                        // Storing 1-v maps a v axis that counts upward onto the bitmap's top-down
                        // rows; v=0.25 becomes 0.75.
                        texCoordBuffer.put(1-t.v);  // flip v 
                        
                    }
                    else {
                        texCoordBuffer.put(0); // dummy value
                        texCoordBuffer.put(0);
                    }
                }
                
                if (normalBuffer != null) {
                    if (face.normalIndices[c] > 0) {
                        n = object.normals[face.normalIndices[c]-1];
                        normalBuffer.put(n.x);
                        normalBuffer.put(n.y);
                        normalBuffer.put(n.z);
                    }
                    else {
                        normalBuffer.put(0); // dummy values
                        normalBuffer.put(0);
                        normalBuffer.put(0);
                    }
                }

            }
        }
        // The puts left each position at the end, and the GL pointer calls start reading at the
        // current position, so each buffer must go back to 0.
        vertexBuffer.rewind();
        if (texCoordBuffer != null) {
            texCoordBuffer.rewind();
        }
        if (normalBuffer != null) {
            normalBuffer.rewind();
        }
        
        // Without source normals there is nothing to light with, so smoothed normals are derived;
        // computeNormals rewinds its own buffer.
        if (normalBuffer == null) {
        	// compute normals
        	computeNormals(object);
        }
        
        // Frame-sequence textures are started once here; draw later reads their current frame
        // index to pick a texture slot.
        for (Material mat: object.materials) {
            // type 2: frame sequence texture
            if (mat.texture != null && mat.texture.getType() == Texture.TYPE_FRAME_SEQUENCE) {
                ((FrameSequence)mat.texture).start();
            }
        }
    }
    
    /**
     * Averages the unit normals of all faces around each vertex, then writes the result once per
     * face corner in vertexBuffer's order. Example: a vertex on two faces with normals (0,0,1) and
     * (1,0,0) sums to (1,0,1), halves to (0.5,0,0.5) and normalizes to about (0.707,0,0.707).
     */
    private void computeNormals(Model3D object) {
    	Point3[] vNormals = new Point3[object.vertices.length];
    	int[]    counts   = new int[object.vertices.length];
    			
    	Face face;
    	for (int i = 0; i < object.faces.length; i++) {
    		face = object.faces[i]; 
    		Point3 fn = crossProduct(object.vertices[face.vertexIndices[0]-1], object.vertices[face.vertexIndices[1]-1], object.vertices[face.vertexIndices[2]-1]);
    		normalize(fn);
    		for (int j = 0; j < 3; j++) {
    			// The first face seen for a vertex stores its normal object directly; later faces
    			// replace the entry with a new sum, and counts tracks how many were added.
    			if (counts[(face.vertexIndices[j]-1)] > 0) {
    				vNormals[(face.vertexIndices[j]-1)] = addVectors(fn, vNormals[face.vertexIndices[j]-1]);
    			}
    			else {
    				vNormals[(face.vertexIndices[j]-1)] = fn; 
    			}
    			
    			counts[(face.vertexIndices[j]-1)]++;
    		}
    	}
    	// A vertex no face uses keeps a null entry and count 0; normalize ignores null, and the
    	// per-corner pass never looks such a vertex up.
    	for (int i = 0; i < counts.length; i++) {
    		if (counts[i] > 1) {
    			vNormals[i].x /= counts[i];
    			vNormals[i].y /= counts[i];
    			vNormals[i].z /= counts[i];
    		}
    		normalize(vNormals[i]);
    	}
    	
    	// Same size and layout as vertexBuffer, filling the field the constructor left null.
    	ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCount*3*3*4); // 3 per face * 3 floats per normal * 4 bytes per float
        byteBuffer.order(ByteOrder.nativeOrder());
        normalBuffer = byteBuffer.asFloatBuffer();

        Point3 n;
        for (int i = 0; i < object.faces.length; i++) {
    		face = object.faces[i]; 
    		Point3 fn = crossProduct(object.vertices[face.vertexIndices[0]-1], object.vertices[face.vertexIndices[1]-1], object.vertices[face.vertexIndices[2]-1]);
    		normalize(fn);
    		for (int j = 0; j < 3; j++) {
    			n = vNormals[face.vertexIndices[j]-1];
    			if (n != null) {
    				normalBuffer.put(n.x);
					normalBuffer.put(n.y);
					normalBuffer.put(n.z);
    			}
    			else {
    				// should never happen
    				normalBuffer.put(0);
					normalBuffer.put(0);
					normalBuffer.put(0);
    			}
    		}
    	}
    	normalBuffer.rewind();
    }
    
    /**
     * Returns (v3-v2) x (v1-v2), which points toward the side from which v1, v2, v3 run
     * counter-clockwise; for (0,0,0), (1,0,0), (0,1,0) it gives (0,0,1). The result is not unit
     * length.
     */
    private Point3 crossProduct(Point3 v1, Point3 v2, Point3 v3) {
    	Point3 result = new Point3();
        result.x = (v1.z - v2.z)*(v3.y - v2.y) - (v1.y - v2.y)*(v3.z - v2.z);
        result.y = (v1.x - v2.x)*(v3.z - v2.z) - (v1.z - v2.z)*(v3.x - v2.x);
        result.z = (v1.y - v2.y)*(v3.x - v2.x) - (v1.x - v2.x)*(v3.y - v2.y);
        return result;
    }
    
    private Point3 addVectors(Point3 v1, Point3 v2) {
    	Point3 result = new Point3();
    	result.x = v1.x + v2.x;
    	result.y = v1.y + v2.y;
    	result.z = v1.z + v2.z;
    	return result;
    }
    
    /**
     * Scales v in place to length 1; a null vector is left as is.
     */
    private void normalize(Point3 v) {
		if (v == null) return;
		float len = (float)Math.sqrt(v.x*v.x + v.y*v.y + v.z*v.z);
		v.x /= len; 
		v.y /= len;
		v.z /= len;
	}
    
    /**
     * Binds the shared arrays once and applies objectTransform inside a push/pop pair, so the
     * caller's matrix is restored. The faces are then drawn group by group with each group's
     * material. It leaves blending and alpha test enabled, and lighting, culling and texturing
     * disabled.
     */
    public void draw(GL10 gl, ModelMatrix objectTransform, float alpha, float brightness, boolean focused,
                             int sizeIndex) {
        // Texture upload needs the gl handle, so it happens on the first draw after construction
        // or reset.
        if (!texturesLoaded) {
            loadTextures(gl);
        }
        
    	gl.glPushMatrix();
    	
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glShadeModel(GL10.GL_SMOOTH);    
        
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT0);
        gl.glEnable(GL10.GL_LIGHTING);
        // Keeps normals unit length for lighting when objectTransform scales the model.
        gl.glEnable(GL10.GL_NORMALIZE);
        
    	// set the states for drawing etc.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        if (normalBuffer != null) {
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
        }
        if (texCoordBuffer != null) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        }

        objectTransform.applyGl(gl);
        
        // Each pass draws the faces before this group's faceOffset with the state the previous
        // group set, then sets this group's state; the faces after the last offset are drawn after
        // the loop. Example with offsets 0 and 10 and 25 faces: i=0 draws nothing; i=1 draws faces
        // 0-9 (vertices 0-29) with material 0; the tail draws faces 10-24 (vertices 30-74) with
        // material 1.
        if (groups != null && groups.length > 0) {
        	int offset = 0;
        	int len;
        	Material material;
        	for (int i = 0; i < groups.length; i++) {
        		len = (groups[i].faceOffset-offset);
        		
        		if (len > 0) {
        			gl.glDrawArrays(GL10.GL_TRIANGLES, offset*3, len*3);
        			offset = groups[i].faceOffset;
        		}
        		
        		material = this.materials[groups[i].materialIndex];

        		// The visible flag switches blending and alpha testing for this group; the group's
        		// faces are drawn either way.
        		if (material.visible) {
                    gl.glEnable(GL10.GL_BLEND);
        		    gl.glEnable(GL10.GL_ALPHA_TEST);
        		}
        		else {
                    gl.glDisable(GL10.GL_BLEND);
        		    gl.glDisable(GL10.GL_ALPHA_TEST);
        		}
        		
        		// blendMode 1 draws the group unlit, so only the current color and texture decide
        		// its look.
        		if (material.blendMode == 1) {
        		    gl.glDisable(GL10.GL_LIGHTING);
        		}
        		else {
                    gl.glEnable(GL10.GL_LIGHTING);
        		}
        		
        		// The overall alpha scales the material's alpha; brightness scales only RGB,
        		// through toColorArray.
        		float alf = alpha*material.alpha;
        		int matFace = GL10.GL_FRONT_AND_BACK;
        		gl.glMaterialfv(matFace, GL10.GL_AMBIENT, toColorArray(material.ambient,alf,brightness), 0);
        		gl.glMaterialfv(matFace, GL10.GL_DIFFUSE, toColorArray(material.diffuse,alf,brightness), 0);
        		gl.glMaterialfv(matFace, GL10.GL_SPECULAR, toColorArray(material.specular,alf,brightness), 0);
        		gl.glMaterialf(matFace, GL10.GL_SHININESS, material.shininess);
        		
        		
        		// The current color is what shows while lighting is off for blendMode 1; it
        		// carries the same brightness-scaled diffuse and combined alpha.
        		gl.glColor4f(material.diffuse.x*brightness, material.diffuse.y*brightness, material.diffuse.z*brightness, material.alpha*alpha);
        		
        		if (material.texture != null) {
        		    gl.glEnable(GL10.GL_TEXTURE_2D);
        		    gl.glActiveTexture(GL10.GL_TEXTURE0);
        		    // A frame sequence owns consecutive slots starting at material.index, so the
        		    // current frame f selects slot index+f.
        		    if (material.texture.getType() == Texture.TYPE_FRAME_SEQUENCE) {
        		        int f = ((FrameSequence)material.texture).getCurrentFrameIndex();
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[material.index+f]);
        		    }
        		    else {
        		        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[material.index]);
        		    }
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        		}
        		else {
        		    gl.glDisable(GL10.GL_TEXTURE_2D);
        		}
        	}
        	// Draws the faces after the last group's offset with that group's material.
        	if (offset < vertexCount) {
        		gl.glDrawArrays(GL10.GL_TRIANGLES, offset*3, (vertexCount-offset)*3);
        	}
            
        }
        else {
            // Without groups, the whole mesh is drawn untextured in white at the given alpha, and
            // the color is reset to opaque white afterwards.
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3*vertexCount);
            gl.glColor4f(1, 1, 1, 1);
        }
        
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, defaultAmbient, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, defaultDiffuse, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, defaultSpecular, 0);
		gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, defaultShininess);
        
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_CULL_FACE);
        
        
    
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_LIGHT0);
        
        // Blending and alpha test end up on after every draw, whatever the last group set.
        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_ALPHA_TEST);
        
        gl.glDisable(GL10.GL_NORMALIZE);
    	
    	gl.glPopMatrix();
    	
    	gl.glDisable(GL10.GL_LIGHTING);
    }
    
    /**
     * Builds RGBA with RGB scaled by weight and alpha passed in unscaled; diffuse (0.5,0.4,0.2)
     * with weight 2 and alpha 0.5 gives [1.0, 0.8, 0.4, 0.5].
     */
    private float[] toColorArray(Vector3 v, float alpha, float weight) {
    	float[] r = new float[4];
    	r[0] = v.x*weight;
    	r[1] = v.y*weight;
    	r[2] = v.z*weight;
    	r[3] = alpha;
    	return r;
	}

	/**
	 * Counts the slots needed, then generates one GL texture per slot, decodes each image or frame
	 * from its bytes and uploads it, recording each material's first slot in material.index.
	 * Example: a plain texture, a three-frame sequence and another plain texture get indices 0, 1
	 * and 4 in a five-slot array. With materials null it returns without setting texturesLoaded.
	 */
	void loadTextures(GL10 gl) {
        if (materials == null) return;
        if (texturesLoaded) return;
        
        int maxUse = 0;
        for (int i=0; i<materials.length;i++) {
            if (materials[i].texture == null) continue;
            if (materials[i].texture.getType() == Texture.TYPE_FRAME_SEQUENCE) {
                maxUse += ((FrameSequence)materials[i].texture).getFrameCount();
            }
            else {
                maxUse++;
            }
            
        }
        
        
        textureIds = new int[maxUse];
        int textureCount = 0;
        Material material;
        for (int i=0; i<materials.length; i++) {
            material = materials[i];
            if (material.texture == null) continue;
            material.index = textureCount;
            if (material.texture.getType() == Texture.TYPE_FRAME_SEQUENCE) {
                FrameSequence seq = (FrameSequence)material.texture;
                for (int f=0; f < seq.getFrameCount(); f++) {
                    gl.glGenTextures(1, textureIds, textureCount);
                    gl.glEnable(GL10.GL_TEXTURE_2D);
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureCount]);
                    
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
                    
                    Bitmap frame = BitmapFactory.decodeByteArray(seq.getFrameData(f), 0, seq.getFrameData(f).length);
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, frame, 0);
                    // The pixels are in GL once texImage2D returns, so the bitmap can be recycled
                    // at once.
                    frame.recycle();
                    textureCount++;
                }
            }
            else {
                gl.glGenTextures(1, textureIds, textureCount);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureCount]);
                
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
                
                Bitmap image = BitmapFactory.decodeByteArray(material.texture.getData(), 0, material.texture.getData().length);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
                image.recycle();
                textureCount++;
            }
        }
        texturesLoaded = true;
    }


	/**
	 * Tests the ray against an axis-aligned box enclosing the local bounding box after transform
	 * is applied, not against the triangles, so a rotated model can report hits in the box's empty
	 * corners. rayDirection is treated as a second point on the ray: the direction is rayDirection
	 * minus rayPoint, normalized.
	 */
	public float rayIntersect(float[] rayPoint, float[] rayDirection, ModelMatrix transform) {
		float[] M = new float[16];
		VectorMath.setIdentity(M);
		transform.transform(M);
		
		// corners of the model's bounding box
		float[][] points = new float[8][4];
		
		// Corner i takes boundsMax on x when bit 2 of i is set, on y for bit 1 and on z for bit 0;
		// w is 1 so translations apply.
		points[0][0] = points[1][0] = points[2][0] = points[3][0] = boundsMin[0];
		points[4][0] = points[5][0] = points[6][0] = points[7][0] = boundsMax[0];
		
		points[0][1] = points[1][1] = points[4][1] = points[5][1] = boundsMin[1];
		points[2][1] = points[3][1] = points[6][1] = points[7][1] = boundsMax[1];
		
		points[0][2] = points[2][2] = points[4][2] = points[6][2] = boundsMin[2];
		points[1][2] = points[3][2] = points[5][2] = points[7][2] = boundsMax[2];
		
		points[0][3] = points[1][3] = points[2][3] = points[3][3] = 1;
		points[4][3] = points[5][3] = points[6][3] = points[7][3] = 1;
		
		float[] min = new float[3];
		float[] max = new float[3];
	
		float[][] transformed = new float[8][4];
		for (int i = 0; i < 8; i++) {
		    VectorMath.multiplyMatrixVector(M, points[i], transformed[i]);
		    for (int j = 0; j < 3; j++) {
		        // Corner 0 seeds min and max, so no sentinel starting values are needed.
		        if (i == 0 || transformed[i][j] < min[j]) {
		            min[j] = transformed[i][j];
		        }
		        if (i == 0 || transformed[i][j] > max[j]) {
		            max[j] = transformed[i][j];
		        }
		    }
		}
		
		BoundingBox viewBounds = new BoundingBox(min, max);
		float[] dir = new float[3];
		VectorMath.subtract(rayDirection, rayPoint, dir);
		VectorMath.normalize(dir);
		
		return viewBounds.intersect(rayPoint, dir);
	}

    public void reset() {
        // The next draw regenerates and uploads every texture, replacing the textureIds array.
        texturesLoaded = false; // force reload
    }

    @Override
    public void release() {
        
    }

    @Override
    public int getZOrder() {
        return 0;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    /**
     * Returns false, and onTouch also returns false, so this model handles no input itself.
     */
    @Override
    public boolean isHitTestable() {
        return false;
    }

    public boolean isLooping() {
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent motionEvent, float[] rayCoord, float[] rayHeading, int[] viewport) {
        return false;
    }

    @Override
    public void setVisible(boolean visible) {
    }
}
