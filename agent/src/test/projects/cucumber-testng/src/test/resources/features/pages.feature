Feature: Example pages

  @smoke
  Scenario: Opens the page
    Given I open "https://www.example.com/"
    Then the title is "www.example.com"

  Scenario: Fails on the title
    Given I open "https://www.example.org/"
    Then the title is "Another title"

  Scenario Outline: Opens <url>
    Given I open "<url>"
    Then the title is "<title>"

    Examples:
      | url                      | title           |
      | https://www.example.net/ | www.example.net |
