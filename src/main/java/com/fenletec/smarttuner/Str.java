/*
 * Pairs a scale value with an octave in two public mutable fields.
 */
package com.fenletec.smarttuner;

public class Str
{
	public int ScaleValue;
	public int Octave;
	
	public Str(int scaleValue, int octave)
	{
		this.ScaleValue = scaleValue;
		this.Octave = octave;
	}
}
