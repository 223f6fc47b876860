package wt.epm.structure;

import java.io.Serializable;
import java.sql.SQLException;

import javax.vecmath.Matrix4d;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class Transform implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    private static final String[] NAMES = {
        "m00", "m01", "m02", "m03",
        "m10", "m11", "m12", "m13",
        "m20", "m21", "m22", "m23",
        "m30", "m31", "m32", "m33" };

    private final double[] values = new double[16];

    public Transform() {
        setTransform(identity());
    }

    public static Transform newTransform(Matrix4d matrix) {
        Transform transform = new Transform();
        transform.setTransform(matrix);
        return transform;
    }

    public void setTransform(Matrix4d matrix) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                values[row * 4 + col] = matrix.getElement(row, col);
            }
        }
    }

    public Matrix4d toMatrix4d() {
        return new Matrix4d(values);
    }

    private static Matrix4d identity() {
        Matrix4d matrix = new Matrix4d();
        matrix.setIdentity();
        return matrix;
    }

    public String getConceptualClassname() {
        return Transform.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        for (int i = 0; i < NAMES.length; i++) {
            output.setDouble(NAMES[i], values[i]);
        }
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        for (int i = 0; i < NAMES.length; i++) {
            values[i] = input.getDouble(NAMES[i]);
        }
    }

    public String toString() {
        return toMatrix4d().toString();
    }
}
