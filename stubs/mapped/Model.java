package mapped;

/**
 * Stand-in for the game client's model class: only the members the hooks use. Bounds and normals
 * feed the client's renderer, which is not here, so those calls keep nothing.
 */
public class Model {
	public int verticesCount;
	public int indicesCount;
	public int[] verticesX, verticesY, verticesZ;
	public int[] indices1, indices2, indices3;
	public int[] faceColors1, faceColors2, faceColors3;
	public byte[] faceAlphas;
	public byte[] faceRenderPriorities;
	public byte field2951;
	public boolean isSingleTile;
	public int[][] vertexLabels;
	private int originX, originY, originZ;

	public Model() {
	}

	/** Joins the non-null models among the first count, as the client's merge constructor does. */
	public Model(Model[] models, int count) {
		boolean alphas = false, priorities = false;
		for (int i = 0; i < count; i++) {
			if (models[i] == null)
				continue;
			verticesCount += models[i].verticesCount;
			indicesCount += models[i].indicesCount;
			alphas |= models[i].faceAlphas != null;
			priorities |= models[i].faceRenderPriorities != null;
		}
		verticesX = new int[verticesCount];
		verticesY = new int[verticesCount];
		verticesZ = new int[verticesCount];
		indices1 = new int[indicesCount];
		indices2 = new int[indicesCount];
		indices3 = new int[indicesCount];
		faceColors1 = new int[indicesCount];
		faceColors2 = new int[indicesCount];
		faceColors3 = new int[indicesCount];
		faceAlphas = alphas ? new byte[indicesCount] : null;
		faceRenderPriorities = priorities ? new byte[indicesCount] : null;
		int vertex = 0, face = 0;
		for (int i = 0; i < count; i++) {
			Model model = models[i];
			if (model == null)
				continue;
			for (int f = 0; f < model.indicesCount; f++, face++) {
				indices1[face] = model.indices1[f] + vertex;
				indices2[face] = model.indices2[f] + vertex;
				indices3[face] = model.indices3[f] + vertex;
				faceColors1[face] = model.faceColors1[f];
				faceColors2[face] = model.faceColors2[f];
				faceColors3[face] = model.faceColors3[f];
				if (model.faceAlphas != null)
					faceAlphas[face] = model.faceAlphas[f];
				if (model.faceRenderPriorities != null)
					faceRenderPriorities[face] = model.faceRenderPriorities[f];
			}
			for (int v = 0; v < model.verticesCount; v++, vertex++) {
				verticesX[vertex] = model.verticesX[v];
				verticesY[vertex] = model.verticesY[v];
				verticesZ[vertex] = model.verticesZ[v];
			}
		}
		ModelMaterials.merge(this, models, count);
	}

	public void offsetBy_base(int x, int y, int z) {
		for (int v = 0; v < verticesCount; v++) {
			verticesX[v] += x;
			verticesY[v] += y;
			verticesZ[v] += z;
		}
	}

	/** 128 keeps an axis as it is. */
	public void scale_base(int x, int y, int z) {
		for (int v = 0; v < verticesCount; v++) {
			verticesX[v] = verticesX[v] * x / 128;
			verticesY[v] = verticesY[v] * y / 128;
			verticesZ[v] = verticesZ[v] * z / 128;
		}
	}

	/** Turns X and Y about the Z axis; 2048 units make a turn. */
	public void rotateZ_base(int angle) {
		double radians = angle * Math.PI / 1024, sin = Math.sin(radians), cos = Math.cos(radians);
		for (int v = 0; v < verticesCount; v++) {
			int x = verticesX[v], y = verticesY[v];
			verticesX[v] = (int) Math.round(x * cos + y * sin);
			verticesY[v] = (int) Math.round(y * cos - x * sin);
		}
	}

	/**
	 * Acts on the vertices of the given labels. Type 0 sets the origin to their centre, 1 moves
	 * them, 2 turns them about the origin (256 units a turn, Z then X then Y), 3 scales them about
	 * the origin (128 keeps the size).
	 */
	public void transform_base(int type, int[] labels, int x, int y, int z) {
		if (type == 0) {
			long sumX = 0, sumY = 0, sumZ = 0;
			int count = 0;
			for (int label : labels)
				for (int v : vertexLabels[label]) {
					sumX += verticesX[v];
					sumY += verticesY[v];
					sumZ += verticesZ[v];
					count++;
				}
			if (count > 0) {
				originX = (int) (sumX / count) + x;
				originY = (int) (sumY / count) + y;
				originZ = (int) (sumZ / count) + z;
			}
			return;
		}
		for (int label : labels)
			for (int v : vertexLabels[label]) {
				if (type == 1) {
					verticesX[v] += x;
					verticesY[v] += y;
					verticesZ[v] += z;
				} else if (type == 2) {
					double px = verticesX[v] - originX, py = verticesY[v] - originY, pz = verticesZ[v] - originZ;
					double a = z * Math.PI / 128, t = px * Math.cos(a) + py * Math.sin(a);
					py = py * Math.cos(a) - px * Math.sin(a);
					px = t;
					a = x * Math.PI / 128;
					t = py * Math.cos(a) - pz * Math.sin(a);
					pz = py * Math.sin(a) + pz * Math.cos(a);
					py = t;
					a = y * Math.PI / 128;
					t = px * Math.cos(a) + pz * Math.sin(a);
					pz = pz * Math.cos(a) - px * Math.sin(a);
					px = t;
					verticesX[v] = (int) Math.round(px) + originX;
					verticesY[v] = (int) Math.round(py) + originY;
					verticesZ[v] = (int) Math.round(pz) + originZ;
				} else if (type == 3) {
					verticesX[v] = (verticesX[v] - originX) * x / 128 + originX;
					verticesY[v] = (verticesY[v] - originY) * y / 128 + originY;
					verticesZ[v] = (verticesZ[v] - originZ) * z / 128 + originZ;
				}
			}
	}

	public void resetBounds() {
	}

	public void calculateBoundsCylinder() {
	}

	/** How far the model reaches above its origin: Y grows downwards. */
	public int getModelHeight() {
		int least = 0;
		for (int v = 0; v < verticesCount; v++)
			least = Math.min(least, verticesY[v]);
		return -least;
	}

	public void vertexNormals() {
	}

	public void setVertexNormalsX(int[] normals) {
	}

	public void setVertexNormalsY(int[] normals) {
	}

	public void setVertexNormalsZ(int[] normals) {
	}
}
