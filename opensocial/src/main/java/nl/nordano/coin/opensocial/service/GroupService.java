/*
 * Declares one lookup returning the OpenSocial groups for a given user id.
 */
package nl.nordano.coin.opensocial.service;

import java.util.List;

import org.opensocial.models.Group;

public interface GroupService {
	public List<Group> getGroups(String userId);
}
