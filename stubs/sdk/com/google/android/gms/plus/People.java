// Stand-in for Google Play services' People (the player and the people they can see, paged); see README, stubs/.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public final class People {
  /** The signed-in player; a run or test may replace it */
  public static Person current = new Person("100", "Player", "https://example.com/100.png");
  /** The people the player can see; empty at start, a run or test may fill it */
  public static final List<Person> visible = new ArrayList<>();
  public static int pageSize = 20;

  /** A null page token asks for the first page; the answer's token asks for the next one */
  public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
    Plus.check(client);
    int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
    int to = Math.min(from + pageSize, visible.size());
    return new PendingResult<>(new LoadPeopleResult(visible.subList(from, to), to < visible.size() ? String.valueOf(to) : null));
  }

  public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String id) {
    Plus.check(client);
    List<Person> found = new ArrayList<>();
    for (Person person : visible) {
      if (person.getId().equals(id)) {
        found.add(person);
      }
    }
    return new PendingResult<>(new LoadPeopleResult(found, null));
  }

  public Person getCurrentPerson(GoogleApiClient client) {
    Plus.check(client);
    return current;
  }

  public static final class LoadPeopleResult extends Result {
    private final List<Person> people;
    private final String nextPageToken;

    LoadPeopleResult(List<Person> people, String nextPageToken) {
      super(CommonStatusCodes.SUCCESS);
      this.people = new ArrayList<>(people);
      this.nextPageToken = nextPageToken;
    }

    public PersonBuffer getPersonBuffer() {
      return new PersonBuffer(people);
    }

    public String getNextPageToken() {
      return nextPageToken;
    }
  }
}
