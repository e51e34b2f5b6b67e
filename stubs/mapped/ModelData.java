package mapped;

/** Stand-in for the game client's unlit model data: only the members the hooks use. */
public class ModelData {
	public int verticesCount;
	public int faceCount;
	public int[] verticesX, verticesY, verticesZ;
	public int[] indices1, indices2, indices3;
	public short[] faceColors;
	public byte[] faceAlphas;
	public byte[] faceRenderTypes;

	/**
	 * Builds the lit model. There is no lighting here: each face keeps its colour, and render type
	 * 2 hides the face with faceColors3 = -2, as the client marks it.
	 */
	public Model copy$toModel(int ambient, int contrast, int x, int y, int z) {
		Model model = new Model();
		model.verticesCount = verticesCount;
		model.indicesCount = faceCount;
		model.verticesX = verticesX.clone();
		model.verticesY = verticesY.clone();
		model.verticesZ = verticesZ.clone();
		model.indices1 = indices1.clone();
		model.indices2 = indices2.clone();
		model.indices3 = indices3.clone();
		model.faceAlphas = faceAlphas == null ? null : faceAlphas.clone();
		model.faceColors1 = new int[faceCount];
		model.faceColors2 = new int[faceCount];
		model.faceColors3 = new int[faceCount];
		for (int face = 0; face < faceCount; face++) {
			model.faceColors1[face] = model.faceColors2[face] = faceColors[face] & 0xffff;
			model.faceColors3[face] = faceRenderTypes != null && faceRenderTypes[face] == 2 ? -2 : faceColors[face] & 0xffff;
		}
		return ModelMaterials.capture(model, this);
	}
}
