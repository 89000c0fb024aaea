package command;

/** Type 10, the SORC asks for a BLOB in the encrypted session; same body as type 3. */
public class BlobRequest extends BlobVersionMessage {
}
