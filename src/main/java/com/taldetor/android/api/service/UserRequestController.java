/*
 * Builds and runs an authenticated user lookup: loadUser takes the cached or session user and the
 * game, wraps them in a UserRequest, resets the controller and executes it. Completion only logs
 * and returns false.
 */
package com.taldetor.android.api.service;

import com.taldetor.android.L;
import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.Session;
import com.taldetor.android.api.model.User;

public class UserRequestController  extends RequestController {

	private static final String TAG = "TestRequestController - ";
	User user = null;

	public UserRequestController(Session session, RequestControllerObserver observer) {
		super(session, observer);
	}
	
	@Override
 	boolean needAuthentication() {
		return true;
	}
	
	@Override
	boolean onRequestCompleted(Request request, Response response)
			throws Exception {
		L.d(TAG, "onRequestCompleted() - req:", request, " res:", response);
		return false;
	}
	
	public User getUser() {
		// The session user is fetched once and then cached in the field; if the session has none,
		// an IllegalStateException is thrown instead of returning null.
		if(user == null) {
			user = super.getSessionUser();
			if(user == null)
				throw new IllegalStateException("No session user assigned");
		}
		return user;
	}
	
	public void loadUser() {
		User user = this.getUser();
		App game = this.getGame();
		UserRequest usrRequest = new UserRequest(getRequestCompletionCallback(), game, user);
		reset();
		execute(usrRequest);
	}
	
	private static class UserRequest extends Request {

		protected User requestUser;
		protected App requestGame;

		@Override
		public String getAction() {
			// With a game identifier, e.g. game g1 and user id 7, the path is
			// /service/games/g1/users/7; otherwise it is /service/users/7.
			return requestGame != null && requestGame.getIdentifier() != null ? String.format("/service/games/%s/users/%s", requestGame.getIdentifier(), requestUser.getId()) : String.format("/service/users/%s", requestUser.getId());
		}
		
		@Override
		public RequestMethod getRequestMethod() {
			return RequestMethod.GET;
		}
		
		public UserRequest(RequestCompletionCallback completionCallback, App game, User aUser) {
			super(completionCallback);
			this.requestUser = aUser;
			this.requestGame = game;
		}
	}
}
