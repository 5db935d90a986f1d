package org.brarimex.filters3.framemaker.parser.mifobjects;

/**
 * The parent class of MIF graphic objects: TextRect and TextLine.
 * <p>
 */
public class MIFGraphicObject implements Comparable<MIFGraphicObject> {

	// Top offset of the graphic object used for sorting the list of
	// graphic objects on the page.
	private float topPosition;

	public void setTopPosition( float topPosition ) {
		this.topPosition = topPosition;
	}

	public float getTopPosition() {
		return topPosition;
	}

	@Override
	public int compareTo( MIFGraphicObject o ) {

		// A null argument sorts after this object instead of throwing.
		if ( o != null ) {
			// Float.compare gives a total order, so NaN positions sort last and 0.0 sorts after
			// -0.0, unlike the plain comparison operators.
			return Float.compare( this.getTopPosition(), o.getTopPosition() );
		} else
			return -1;
	}
}
