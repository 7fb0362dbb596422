/*
 * Stand-in for the Graph API of Facebook (graph.facebook.com) and the app's wall-post upload address (photosite.example).
 */
package standin;

final class GraphSite extends Site {

	@Override
	void handle(Call call) throws Exception {
		send(call, 404, "text/plain", "not found");
	}
}
