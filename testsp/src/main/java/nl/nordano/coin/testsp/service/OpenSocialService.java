/*
 * Declares the OpenSocial reads that TestSP needs: team members, teams and persons, each fetched
 * on behalf of a userId, with overloads that take an extra group or person id.
 */
package nl.nordano.coin.testsp.service;

import java.util.List;

import org.opensocial.models.Group;
import org.opensocial.models.Person;

/**
 * OpenSocialService is the interface between TestSP and OpenSocial
 *
 */
public interface OpenSocialService {
  List<Person> getTeamMembers(final String userId, final String groupId);

  List<Person> getTeamMembers(final String userId, final String groupId,
          final String personId);

  List<Group> getTeams(final String userId);

  Person getPerson(final String userId);

  Person getPerson(final String userId, final String personId);

  List<Group> getTeams(final String userId, final String groupId);
}
