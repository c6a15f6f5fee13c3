/*
 * Samples a cubic Bezier curve in 3D at a fixed number of points and records, for each point, the
 * heading of the curve in the x-y plane in degrees. Control points are set first, then recalculate
 * fills the sample and angle arrays that the getters read; before that they return zeros.
 */
package pl.zenvoria.wallpaper.skull;

/**
 * 3D Bezier
 */
public class Bezier {

	public Bezier(int len) {
		if (len < 2)
			throw(new IllegalArgumentException());
		xCoord = new float[len];
		yCoord = new float[len];
		zCoord = new float[len];
		zAngle = new float[len];
		controlX = new float[4];
		controlY = new float[4];
		controlZ = new float[4];
	}

	/**
	 * Set one of 4 control points (0:3)
	 */
	public void setControlPoint(int ix, float controlx, float controly,
		float controlz)
	{
		if (ix < 0 || ix >= controlX.length)
			throw(new IllegalArgumentException());

		controlX[ix] = controlx;
		controlY[ix] = controly;
		controlZ[ix] = controlz;
	}

	/**
	 * Call after set controls to calculate path.
	 */
	public void recalculate() {
		float t = 0;
		float a, b, c, d, it, it2;
		int len = xCoord.length;
		float incVal = 1.0f/len;
		float ang;
		float dx, dy;

		// Samples are taken at t = i/len, so t never reaches 1 and the last point stops short of
		// control point 3; for len 4, t is 0, 0.25, 0.5, 0.75.
		for (int i = 0; i < len; i++) {
			it = 1.0f - t;
			b = t*t;
			it2 = it*it;
			c = it2*t;
			d = b*t;
			a = it2*it;

			xCoord[i] = controlX[0]*a +
					controlX[1]*3*it2*t +
					controlX[2]*3*it*b +
					controlX[3]*d;
			yCoord[i] = controlY[0]*a +
					controlY[1]*3*it2*t +
					controlY[2]*3*it*b +
					controlY[3]*d;
			zCoord[i] = controlZ[0]*a +
					controlZ[1]*3*it2*t +
					controlZ[2]*3*it*b +
					controlZ[3]*d;
			t += incVal;
		}

		for (int i = 0; i < len - 1; i++) {
			dx = xCoord[i+1] - xCoord[i];
			dy = yCoord[i+1] - yCoord[i];
			// The angle rotates the +y axis onto the step toward the next point: a step of (0,1)
			// gives 0, (1,0) gives 270, (-1,0) gives 90 and (0,-1) gives 180.
			if (dy == 0) {
				if (dx >= 0)
					ang = 3.0f/2.0f*(float)Math.PI;
				else
					ang = 0.5f*(float)Math.PI;
			} else if (dy > 0) {
				ang = (float)Math.atan(-dx/dy);
			} else {
				ang = (float)(Math.PI - Math.atan(dx/dy));
			}
			zAngle[i] = 180*ang/((float)Math.PI);
		}
		// The last point has no successor, so it reuses the previous heading; this is why len must
		// be at least 2.
		zAngle[zAngle.length - 1] = zAngle[zAngle.length - 2];
	}


	public int getLen() {
		return xCoord.length;
	}

	public float getX(int ix) {
		return xCoord[ix];
	}

	public float getY(int ix) {
		return yCoord[ix];
	}

	public float getZ(int ix) {
		return zCoord[ix];
	}

	/**
	 * Rotation angle around the z axis of the tangent at point ix, in degrees
	 */
	public float getZAngle(int ix) {
		return zAngle[ix];
	}

	private float[] xCoord;
	private float[] yCoord;
	private float[] zCoord;
	private float[] zAngle;
	private float[] controlX;
	private float[] controlY;
	private float[] controlZ;
}
