/*
 * Holds a 3D transformation as scale, rotation, translation and a 4x4 matrix, laid out in the
 * column-major float order that android.opengl.Matrix uses. fromJson reads the parts from JSON. It
 * then either takes an explicit 16-value matrix or composes one from those parts. The Parcel
 * constructor and writeToParcel carry all fields in one fixed order.
 */
package com.pelvalia.data;

import android.opengl.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.util.GeoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transform implements Parcelable {
    public float   scale       = 1.0f;
    public boolean followOrientation;
    public float   angle;
    /**
     * This is the rotation axis, of unit length after fromJson. It defaults to the z axis, and
     * each instance gets its own array, which fromJson changes in place.
     */
    public float[] axis        = { 0f, 0f, 1f };

    public float[] translation = { 0f, 0f, 0f };

    /**
     * Stays null until fromJson or a parcel with the matrix flag sets it; fromJson always fills
     * it.
     */
    public float[] matrix;

    public Transform() {
    }

    public Transform(Parcel in) {
        this.scale = in.readFloat();
        this.followOrientation = GeoUtils.readBoolean(in);
        this.angle = in.readFloat();

        // The count written ahead of each array sizes it before readFloatArray fills it.
        this.axis = new float[in.readInt()];
        in.readFloatArray(this.axis);

        this.translation = new float[in.readInt()];
        in.readFloatArray(this.translation);

        // When the matrix isn't null
        if (in.readByte() == 1) {
            this.matrix = new float[16];
            in.readFloatArray(this.matrix);
        }

    }

    public int describeContents() {
        return 0;
    }

    static public Transform fromJson(JSONObject transformJson) throws JSONException {
        Transform transform = new Transform();
        // {scale:x,rotate:{rel:true|false,angle:deg,axis:{x:float,y:float,z:float}},translate:{x:float,y:float,z:float},matrix:[float,...]}
        transform.scale = (float) transformJson.optDouble("scale", 1.0f); // Default scale value

        JSONObject rotation = transformJson.optJSONObject("rotate");
        if (rotation != null) {
            // followOrientation comes from "rel". Once rotate is present, angle is required, and
            // getDouble throws JSONException if it is missing. The angle is in degrees, as rotateM
            // expects.
            transform.followOrientation = rotation.optBoolean("rel");
            transform.angle = (float) rotation.getDouble("angle");
            if (rotation.has("axis")) {
                JSONObject axis = rotation.getJSONObject("axis");
                transform.axis[0] = (float) axis.optDouble("x", 0);
                transform.axis[1] = (float) axis.optDouble("y", 0);
                transform.axis[2] = (float) axis.optDouble("z", 0);
                // Normalises the axis: x 0, y 3, z 4 gives length 5 and the axis (0, 0.6, 0.8).
                float m = (float) Math.sqrt(transform.axis[0] * transform.axis[0]
                        + transform.axis[1] * transform.axis[1] + transform.axis[2]
                        * transform.axis[2]);
                if (m > 0) {
                    transform.axis[0] = transform.axis[0] / m;
                    transform.axis[1] = transform.axis[1] / m;
                    transform.axis[2] = transform.axis[2] / m;
                } else {
                    // An all-zero axis cannot be normalised; x and y are already 0, so setting z
                    // yields the z axis.
                    transform.axis[2] = 1f;
                }
            }
        }

        JSONObject translate = transformJson.optJSONObject("translate");
        if (translate != null) {
            // A missing component defaults to 0, which means no offset along that axis.
            transform.translation[0] = (float) translate.optDouble("x", 0);
            transform.translation[1] = (float) translate.optDouble("y", 0);
            transform.translation[2] = (float) translate.optDouble("z", 0);
        }

        // An explicit matrix replaces the composed one. The parsed scale, rotation and translation
        // still stay in their fields.
        if (transformJson.has("matrix")) {
            JSONArray matrixJsonArray = transformJson.getJSONArray("matrix");

            // Check for matrix of proper length
            if (matrixJsonArray.length() != 16) {
                throw new JSONException("Transformation matrix is not of size 16");
            }

            // Construct the matrix directly, transposing the row-major JSON values
            transform.matrix = new float[16];

            for (int i = 0; i < 16; i++) {
                // Example: i = 1 reads JSON index 4 and i = 4 reads index 1. So JSON row 1,
                // indices 4 to 7, lands in matrix slots 1, 5, 9 and 13, which is column 0 to 3 of
                // row 1.
                transform.matrix[i] = (float) matrixJsonArray.getDouble(i % 4 * 4 + i / 4);
            }
        } else {
            // Create the matrix from the other values...
            transform.matrix = new float[16];
            Matrix.setIdentityM(transform.matrix, 0);
            // translateM, rotateM and scaleM each multiply on the right, so the result is T·R·S. A
            // point is scaled first, then rotated about the axis, then translated.
            Matrix.translateM(transform.matrix, 0, transform.translation[0], transform.translation[1], transform.translation[2]);
            // Skipping rotation at angle 0 and scaling at 1 leaves the matrix unchanged, since
            // both would be identity steps.
            if (transform.angle != 0f) {
                Matrix.rotateM(transform.matrix, 0, transform.angle, transform.axis[0], transform.axis[1], transform.axis[2]);
            }
            if (transform.scale != 1.0f) {
                Matrix.scaleM(transform.matrix, 0, transform.scale,transform.scale, transform.scale);
            }
        }

        return transform;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.scale);
        GeoUtils.writeBoolean(dest, this.followOrientation);
        dest.writeFloat(this.angle);

        // Write order must mirror the Parcel constructor: scale, followOrientation, angle, axis,
        // translation, flag, matrix.
        dest.writeInt(this.axis.length);
        dest.writeFloatArray(this.axis);

        dest.writeInt(this.translation.length);
        dest.writeFloatArray(this.translation);

        // Flag whether a matrix follows
        if (this.matrix != null) {
            // The Parcel constructor reads the matrix back into a 16-float array, so this relies
            // on fromJson having built it with 16 values.
            dest.writeByte((byte) 1);
            dest.writeFloatArray(this.matrix);
        } else {
            dest.writeByte((byte) 0);
        }

    }

    public static final Parcelable.Creator<Transform> CREATOR = new TransformCreator();
}
