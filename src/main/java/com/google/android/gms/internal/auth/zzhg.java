/*
 * Moves double, float and boolean values into and out of an object at a given raw offset, through
 * the Unsafe handed to the zzhh constructor. Doubles and floats are converted to and from their
 * long and int bit patterns and handled by the inherited accessors.
 */
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

final class zzhg extends zzhh {
  zzhg(Unsafe unsafe) { super(unsafe); }

  @Override
  public final double zza(Object target, long offset) {
    return Double.longBitsToDouble(zzj(target, offset));
  }
  @Override
  public final float zzb(Object target, long offset) {
    return Float.intBitsToFloat(zzi(target, offset));
  }
  @Override
  public final boolean zzf(Object target, long offset) {
    if (zzhi.zza) {
      return zzhi.zzq(target, offset);
    } else {
      return zzhi.zzr(target, offset);
    }
  }
  @Override
  public final void zzd(Object target, long offset, double value) {
    zzn(target, offset, Double.doubleToLongBits(value));
  }
  @Override
  public final void zze(Object target, long offset, float value) {
    zzm(target, offset, Float.floatToIntBits(value));
  }
  @Override
  public final void zzc(Object target, long offset, boolean value) {
    // Writes branch on the same zzhi.zza flag that zzf reads, choosing zzO or zzP.
    if (zzhi.zza) {
      zzhi.zzO(target, offset, value);
    } else {
      zzhi.zzP(target, offset, value);
    }
  }
}
