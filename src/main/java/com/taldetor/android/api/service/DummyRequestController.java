/*
 * Loads the session user's record from the service. getUser takes the user from the superclass
 * session once and caches it. loadUser builds a GET UserRequest for that user and the controller's
 * game, resets the controller, executes the request and hands completion to the superclass
 * callback. Responses reach onRequestCompleted, which only logs them and returns false.
 */
package com.taldetor.android.api.service;

import com.taldetor.android.L;
import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.Session;
import com.taldetor.android.api.model.User;

public class DummyRequestController extends RequestController {

	private static final String LOG_TAG = DummyRequestController.class.getSimpleName();

	public DummyRequestController(Session session,RequestControllerObserver observer)  {
		super(session,observer);
	}

	/**
	 * Cached session user; once set, getUser no longer asks the session.
	 */
	User user = null;

	@Override
	boolean needAuthentication() {
		return true;
	}

	@Override
	boolean onRequestCompleted(Request req, Response res) throws Exception {
	    L.d(LOG_TAG, "onRequestCompleted() - req:",req," res:",res);
		return false;
	}

	public User getUser() {
		if (this.user == null) {
			// The session is read only while nothing is cached; if it has no user either, the call
			// throws and the next call asks again.
			this.user = super.getSessionUser();

			if (this.user == null)
				throw new IllegalStateException("No session user assigned");
		}
		return this.user;
	}

	public void loadUser() {
		User user = this.getUser();
		App game = this.getGame();
		UserRequest userReq = new UserRequest(getRequestCompletionCallback(), game, user);
		this.reset();
		this.execute(userReq);
		System.out.println("kuku");
	}

	private static class UserRequest extends Request {
		protected User requestUser;
		protected App requestGame;

		public UserRequest(RequestCompletionCallback callback,App game, User user) {
			super(callback);
			this.requestUser = user;
			this.requestGame = game;
		}

		@Override
		public String getAction() {
		    // A game with an identifier scopes the path to it: identifier g1 and user id 7 give
		    // /service/games/g1/users/7, otherwise /service/users/7.
		    return (requestGame != null && requestGame.getIdentifier() != null)
				    ? String.format("/service/games/%s/users/%s", requestGame.getIdentifier() , this.requestUser.getId())
				    : String.format("/service/users/%s", this.requestUser.getId());
		}

		@Override
		public RequestMethod getRequestMethod() {
			return RequestMethod.GET;
		}
	}

}
