/*
 * Turns a received byte array into a Message by its first byte: known type codes map to fixed
 * message classes, and any other code goes to parseFallback, which tries a class from the
 * messageTypes map and otherwise uses RawMessage. Each result then decodes the whole array, type
 * byte included.
 */
package ble2;

import java.util.HashMap;
import java.util.Map;

import logging.SdkLog;
import message.Message;
import command.BlobAck;
import command.BlobRequest;
import command.BlobVersionMessage;
import command.ChallengeResponse;
import messages.BulkResponseMessage;
import messages.DeviceEventMessage;
import messages.DisconnectMessage;
import messages.HeartbeatMessage;
import messages.RawMessage;

public final class MessageParser
{
	private static Map<Integer, Class> messageTypes = new HashMap<Integer, Class>();

	public static Message parse( byte[] in )
	{
		Message message = null;
		// The mask reads the type byte as 0..255, so a byte of -48 selects type 208 rather than a
		// negative code; an empty array throws ArrayIndexOutOfBoundsException here.
		int type = 0xFF & in[ 0 ]; // Unsigned

		switch( type )
		{
			case 2:
				message = new ChallengeResponse();
				break;
			case 3:
				message = new BlobVersionMessage();
				break;
			case 9:
				message = new BlobAck();
				break;
			case 10:
				message = new BlobRequest();
				break;
			case 13:
				message = new DeviceEventMessage();
				break;
			case 14:
				message = new DisconnectMessage();
				break;
			case 48:
				message = new BulkResponseMessage();
				break;
			case 97:
				message = new HeartbeatMessage();
				break;
			default:
				return parseFallback( in );
		}

		message.decode( in );
		return message;
	}


	private static Message parseFallback( byte[] in )
	{
		Message message = null;
		int type = 0xFF & in[ 0 ]; // Unsigned

		try
		{

			// A type with no map entry makes get return null, and the call on it throws
			// NullPointerException, caught below to fall back to RawMessage.
			message = (Message)messageTypes.get( type ).newInstance();

		}
		catch( ClassCastException e )
		{
			SdkLog.info( Message.class.getSimpleName(), "Message type could not be identified, using raw." );
			message = new RawMessage();
		}
		catch( NullPointerException e )
		{
			SdkLog.info( Message.class.getSimpleName(), "Message type could not be identified, using raw." );
			message = new RawMessage();
		}
		catch( InstantiationException e )
		{
			SdkLog.info( Message.class.getSimpleName(), "Message type could not be identified, using raw." );
			message = new RawMessage();
		}
		catch( IllegalAccessException e )
		{
			SdkLog.info( Message.class.getSimpleName(), "Message type could not be identified, using raw." );
			message = new RawMessage();
		}

		message.decode( in );
		return message;
	}
}
