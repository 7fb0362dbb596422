/*
 * Stand-in for Flickr's REST and upload addresses and its photo hosts.
 */
package standin;

final class FlickrSite extends Site {

	@Override
	void handle(Call call) throws Exception {
		send(call, 404, "text/plain", "not found");
	}
}
