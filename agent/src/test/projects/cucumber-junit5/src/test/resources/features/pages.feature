Feature: Example pages

  @smoke
  Scenario: Opens the page
    Given I open "https://www.example.com/"
    Then the title is "www.example.com"

  Scenario: Fails on the title
    Given I open "https://www.example.org/"
    Then the title is "Another title"
