Feature: Passing search

  Scenario: Title matches
    Given the browser opens "https://example.com"
    Then the title is "example.com"
