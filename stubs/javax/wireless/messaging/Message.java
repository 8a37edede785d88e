/* Stand-in for the phone's Wireless Messaging API (JSR 120): only what the game calls. */
package javax.wireless.messaging;

public interface Message
{
}
