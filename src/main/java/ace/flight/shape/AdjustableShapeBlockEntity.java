/*
 * Block entity side that stores and replaces one block's geometry.
 */
package ace.flight.shape;

public interface AdjustableShapeBlockEntity {
	AdjustableBlockShape geometry();
	void setGeometry(AdjustableBlockShape geometry);
}
