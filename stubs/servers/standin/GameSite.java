/*
 * Stand-in for the game-social SDK's game server (games.example, server.example).
 */
package standin;

final class GameSite extends Site {

	@Override
	void handle(Call call) throws Exception {
		send(call, 404, "text/plain", "not found");
	}
}
