/*
 * Declares lookups returning either one OpenSocial Person or a list, each taking a person id and a
 * user id.
 */
package nl.nordano.coin.opensocial.service;

import java.util.List;

import org.opensocial.models.Person;

public interface PersonService {
	public Person getPerson(String personId, String userId);
	public List<Person> getPeople(String personId, String userId);
}
