/*
 * Parcelable holding a list of Integer values, written in the safe-parcel layout. An outer block
 * contains field 1, which holds the count followed by each value.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class IntegerListParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<IntegerListParcelable> CREATOR = new SafeParcelableCreator(25);
    
    public final List values;
    
    public IntegerListParcelable(ArrayList values) {
        this.values = values;
    }
    
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int token = ParcelWriter.beginVariableData(20293, parcel);
        List values = this.values;
        // A null list writes no field 1, leaving only the empty outer block.
        if (values != null) {
            // Each begin returns a token that the matching finish closes; the inner block must
            // finish before the outer one.
            int itemToken = ParcelWriter.beginVariableData(1, parcel);
            int size = values.size();
            parcel.writeInt(size);
            for (int i = 0; i < size; i++) {
                // Each element is unboxed, so a null entry throws NullPointerException.
                parcel.writeInt(((Integer) values.get(i)).intValue());
            }
            ParcelWriter.finishVariableData(itemToken, parcel);
        }
        ParcelWriter.finishVariableData(token, parcel);
    }
}
