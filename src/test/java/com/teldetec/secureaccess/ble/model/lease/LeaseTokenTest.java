package com.teldetec.secureaccess.ble.model.lease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LeaseTokenTest {

    @Test
    public void printsATokenWithoutGrantList() {
        assertTrue(LeaseToken.getDemoLeaseToken().printLeaseToken()
                .contains("\nleaseId = aae8662f-3a51-4a56-4f89-ace010195a67\n"));
    }

    @Test
    public void parcelsATokenBuiltFromIdsAndKey() {
        UUID sorc = UUID.fromString("aa73d8a6-b08a-4272-8a4c-e8e39348d648");
        LeaseToken token = new LeaseToken(UUID.fromString("528edef9-8d57-4bd8-f66b-cfd4c6656853"), "key", sorc);
        Parcel parcel = Parcel.obtain();
        token.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LeaseToken copy = LeaseToken.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("528edef9-8d57-4bd8-f66b-cfd4c6656853", copy.getLeaseTokenId());
        assertEquals(sorc.toString(), copy.getSorcId());
        assertEquals("key", copy.getSorcAccessKey());
    }
}
