Feature: Failing search

  Scenario: Title differs
    Given the browser opens "https://example.org"
    Then the title is "another title"
