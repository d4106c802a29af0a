/*
 * Stand-in for the person and team directory behind Shindig's PersonService and
 * GroupService: it answers from the data file directory.json on the class path.
 */
package nl.nordano.coin.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.shindig.auth.SecurityToken;
import org.apache.shindig.common.util.ImmediateFuture;
import org.apache.shindig.protocol.RestfulCollection;
import org.apache.shindig.social.core.model.GroupImpl;
import org.apache.shindig.social.core.model.PersonImpl;
import org.apache.shindig.social.opensocial.model.Group;
import org.apache.shindig.social.opensocial.model.Person;
import org.apache.shindig.social.opensocial.spi.CollectionOptions;
import org.apache.shindig.social.opensocial.spi.GroupId;
import org.apache.shindig.social.opensocial.spi.GroupService;
import org.apache.shindig.social.opensocial.spi.PersonService;
import org.apache.shindig.social.opensocial.spi.UserId;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class TeamDirectory implements PersonService, GroupService {

  /** Person id to its displayName and the ids of its teams. */
  private final Map<String, Map<String, Object>> people;

  public TeamDirectory() throws IOException {
    people = new ObjectMapper().readValue(getClass().getResourceAsStream("/directory.json"),
        new TypeReference<Map<String, Map<String, Object>>>() { });
  }

  public Future<Person> getPerson(UserId id, Set<String> fields, SecurityToken token) {
    return ImmediateFuture.newInstance(person(id.getUserId(token)));
  }

  /**
   * Shindig's PersonService contract uses collectionOptions to filter, sort and page the result
   * and fields to choose what each person carries; this stub ignores both and returns every match
   * with only id and display name, and any group type other than self gives an empty collection.
   */
  public Future<RestfulCollection<Person>> getPeople(Set<UserId> userIds, GroupId groupId,
      CollectionOptions collectionOptions, Set<String> fields, SecurityToken token) {
    List<Person> result = new ArrayList<Person>();
    if (groupId.getType() == GroupId.Type.self) {
      for (UserId id : userIds) {
        Person person = person(id.getUserId(token));
        if (person != null) {
          result.add(person);
        }
      }
    }
    return ImmediateFuture.newInstance(new RestfulCollection<Person>(result));
  }

  @SuppressWarnings("unchecked")
  public Future<RestfulCollection<Group>> getGroups(UserId id, CollectionOptions collectionOptions,
      Set<String> fields, SecurityToken token) {
    Map<String, Object> entry = people.get(id.getUserId(token));
    List<String> teams = entry == null ? Collections.<String>emptyList() : (List<String>) entry.get("teams");
    List<Group> groups = new ArrayList<Group>();
    for (String team : teams) {
      Group group = new GroupImpl();
      group.setId(new GroupId(GroupId.Type.groupId, team));
      group.setTitle(team);
      groups.add(group);
    }
    return ImmediateFuture.newInstance(new RestfulCollection<Group>(groups));
  }

  private Person person(String id) {
    Map<String, Object> entry = people.get(id);
    if (entry == null) {
      return null;
    }
    Person person = new PersonImpl();
    person.setId(id);
    person.setDisplayName((String) entry.get("displayName"));
    return person;
  }
}
