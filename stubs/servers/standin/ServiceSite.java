/*
 * Stand-in for the code's own service address service.example. Its install validation
 * (/services/validate.php) stands for a licence server, so it always refuses: it answers a status other than 200.
 */
package standin;

import org.json.JSONObject;

final class ServiceSite extends Site {

	@Override
	void handle(Call call) throws Exception {
		if (call.path.equals("/services/validate.php")) {
			json(call, new JSONObject().put("status", 403));
		} else {
			send(call, 404, "text/plain", "not found");
		}
	}
}
